// Stand-in for the WeChat SDK: the text a message carries.
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.MediaObject
{
	public String text;

	@Override
	public String type()
	{
		return "text";
	}

	@Override
	public String content()
	{
		return text;
	}
}
