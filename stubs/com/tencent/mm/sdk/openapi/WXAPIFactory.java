// Stand-in for the WeChat SDK: sendReq hands each message to the WeChat app in an Intent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory
{
	public static IWXAPI createWXAPI(final Context context, final String appId)
	{
		return new IWXAPI()
		{
			private String registeredAppId = appId;

			@Override
			public void registerApp(String appId)
			{
				registeredAppId = appId;
			}

			@Override
			public void sendReq(SendMessageToWX.Req req)
			{
				Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm");
				intent.putExtra("appid", registeredAppId);
				intent.putExtra("transaction", req.transaction);
				intent.putExtra("scene", req.scene);
				intent.putExtra("title", req.message.title);
				intent.putExtra("description", req.message.description);
				intent.putExtra("thumbData", req.message.thumbData);
				intent.putExtra("mediaType", req.message.mediaObject.type());
				intent.putExtra("media", req.message.mediaObject.content());
				context.startActivity(intent);
			}
		};
	}
}
