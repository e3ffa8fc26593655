// Stand-in for the WeChat SDK: the handle that registers the game and sends to the WeChat app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI
{
	void registerApp(String appId);

	void sendReq(SendMessageToWX.Req req);
}
