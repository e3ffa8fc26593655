// Stand-in for the WeChat SDK: an image a message carries, by URL or by local file path.
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.MediaObject
{
	public String imageUrl;
	private String imagePath;

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	@Override
	public String type()
	{
		return "image";
	}

	@Override
	public String content()
	{
		return imagePath != null ? imagePath : imageUrl;
	}
}
