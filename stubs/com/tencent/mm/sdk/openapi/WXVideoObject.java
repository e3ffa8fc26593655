// Stand-in for the WeChat SDK: the video a message carries.
package com.tencent.mm.sdk.openapi;

public class WXVideoObject implements WXMediaMessage.MediaObject
{
	public String videoUrl;

	@Override
	public String type()
	{
		return "video";
	}

	@Override
	public String content()
	{
		return videoUrl;
	}
}
