// Stand-in for the WeChat SDK: a request to share a message to a chat, the timeline or favourites.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX
{
	public static class Req
	{
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
