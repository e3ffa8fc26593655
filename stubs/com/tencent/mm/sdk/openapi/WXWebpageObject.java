// Stand-in for the WeChat SDK: the webpage a message carries.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.MediaObject
{
	public String webpageUrl;

	@Override
	public String type()
	{
		return "webpage";
	}

	@Override
	public String content()
	{
		return webpageUrl;
	}
}
