// Stand-in for the WeChat SDK: the music a message carries.
package com.tencent.mm.sdk.openapi;

public class WXMusicObject implements WXMediaMessage.MediaObject
{
	public String musicUrl;

	@Override
	public String type()
	{
		return "music";
	}

	@Override
	public String content()
	{
		return musicUrl;
	}
}
