// Stand-in for the WeChat SDK: a shared message and what it carries.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage
{
	/** The content of a message: text, a URL or an image path. */
	public interface MediaObject
	{
		String type();

		String content();
	}

	public MediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage()
	{
	}

	public WXMediaMessage(MediaObject mediaObject)
	{
		this.mediaObject = mediaObject;
	}
}
