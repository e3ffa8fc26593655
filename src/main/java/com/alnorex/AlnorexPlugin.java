/*
 * Connects a Unity game to the WeChat SDK and to a few Android helpers. One shared instance, from
 * instance(), looks up Unity's player class by reflection so that it can find the current Activity
 * and send messages back to Unity. When Unity is absent it falls back to the public _activity
 * field and to logging. RegisterWeixinApi must run before any share method, because every share
 * ends with wxApi.sendReq on a request that carries a transaction id, a scene and a
 * WXMediaMessage.
 */
package com.alnorex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AlnorexPlugin
{
	private static final String TAG = "AlnorexPlugin";
	/**
	 * Side length in pixels of the square thumbnail sent with local images; the source is scaled
	 * to exactly 150 by 150 whatever its aspect ratio.
	 */
	private static final int THUMB_SIZE = 150;
	private static AlnorexPlugin _instance;
	@SuppressWarnings("rawtypes")
	private Class _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	public Activity _activity;
	private IWXAPI wxApi;

	/**
	 * The three lookups run in order inside one try, so a failure leaves that member and every
	 * later one null. For example, a missing UnityPlayer class leaves all three null, and
	 * getActivity and UnitySendMessage then take their fallback paths.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public AlnorexPlugin()
	{
		try
		{
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
		}
		catch (ClassNotFoundException e)
		{
			Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
		}
		catch (NoSuchFieldException e)
		{
			Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
		}
		catch (Exception e)
		{
			Log.i(TAG, "unkown exception occurred locating getActivity(): " + e.getMessage());
		}
	}

	/**
	 * Creates the shared instance on the first call and returns the same object afterwards, so the
	 * reflection lookups run once.
	 */
	public static AlnorexPlugin instance()
	{
		if (_instance == null)
		{
			_instance = new AlnorexPlugin();
		}

		return _instance;
	}

	public void UnitySendMessage(String gameObject, String methodName, String messageData)
	{
		// Without Unity the message is only written to the log, so callers still run outside
		// Unity.
		if (_unitySendMessageMethod != null)
		{
			try
			{
				_unitySendMessageMethod.invoke(null, gameObject, methodName, messageData);
			}
			catch (IllegalArgumentException e)
			{
				Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			}
			catch (IllegalAccessException e)
			{
				Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			}
			catch (InvocationTargetException e)
			{
				Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			}
		}
		else
		{
			Log.i(TAG, "UnitySendMessage: " + gameObject + ", " + methodName + ", " + messageData);
		}
	}

	public Activity getActivity()
	{
		if (_unityPlayerActivityField != null)
		{
			try
			{
				// currentActivity is static, so the object argument is ignored. Whatever the field
				// holds, null included, is returned; _activity is used only when the field was not
				// found or reading it threw.
				return (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
			}
			catch (Exception e)
			{
				Log.i(TAG, "error getting currentActivity: " + e.getMessage());
			}
		}
		return _activity;
	}

	/**
	 * Sets wxApi, which every share method uses.
	 */
	public void RegisterWeixinApi(String appid) {
		wxApi = WXAPIFactory.createWXAPI(getActivity(), appid);
		wxApi.registerApp(appid);
		Log.d("test", "RegisterWeixinApi");
	}

	public void ShareToWechat(int type, String title, String text, String webpageUrl,
			String imageUrl, int scene) {
		WXMediaMessage msg = null;
		SendMessageToWX.Req req = null;

		// The int is the enum ordinal: 0 text, 1 image, 2 music, 3 video, 4 webpage, so reordering
		// the constants changes what callers get. A value outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException here. Each constant has a branch below, so req is set
		// before it is filled in.
		WechatMessageType messageType = WechatMessageType.values()[type];

		if(messageType == WechatMessageType.WXMESSAGE_TYPE_TEXT){
			// A null or empty text ends the call without sending anything.
			if(text==null || text.length() == 0){
				return;
			}
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;
			
			msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = text;
			
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
		}else if(messageType == WechatMessageType.WXMESSAGE_TYPE_IMG){
			// A value starting with "http", https included, is sent as a remote image URL with no
			// thumbnail. Anything else is treated as a local file path, and nothing is sent when
			// that file does not exist.
			if(imageUrl.startsWith("http")){
				WXImageObject imageObj = new WXImageObject();
				imageObj.imageUrl = imageUrl;
				msg = new WXMediaMessage();
				msg.mediaObject = imageObj;
			}else{
				File bmpFile = new File(imageUrl);
				if(!bmpFile.exists()){
					return;
				}
				
				msg = new WXMediaMessage();
				// The full image is decoded, scaled to the thumbnail size and then recycled;
				// bmpToByteArray recycles the thumbnail after encoding it.
				Bitmap bmp = BitmapFactory.decodeFile(imageUrl);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
				bmp.recycle();
				
				msg.thumbData = bmpToByteArray(thumbBmp, true);
				
				WXImageObject imageObj = new WXImageObject();
				imageObj.setImagePath(imageUrl);
				msg.mediaObject = imageObj;
			}
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("image");
		}else if(messageType == WechatMessageType.WXMESSAGE_TYPE_MUSIC){
			WXMusicObject music = new WXMusicObject();
			// For music, video and webpage messages the imageUrl argument carries the media or
			// page URL, and title and text become the title and description.
			music.musicUrl = imageUrl;
			msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = title;
			msg.description = text;
			
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
		}else if(messageType == WechatMessageType.WXMESSAGE_TYPE_VIDEO){
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = imageUrl;
			msg = new WXMediaMessage(video);
			msg.title = title;
			msg.description = text;
			
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("video");
		}else if(messageType == WechatMessageType.WXMESSAGE_TYPE_WEBPAGE){
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = imageUrl;
			msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = text;
			
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
		}
		
		req.message = msg;
		req.scene = scene;
		
		wxApi.sendReq(req);
	}

	public void ShareToWechat2(String title, String text, String webpageUrl, int scene){
		ShareToWechatWithText(title, text, webpageUrl, scene);
	}
	
	public void Logout(int platformType) {
		try {
			// CookieSyncManager is created before CookieManager is used, and all WebView cookies
			// are removed; any exception is only logged.
			CookieSyncManager.createInstance(getActivity());
			CookieManager cm = CookieManager.getInstance();
			cm.removeAllCookie();
		} catch (Exception e) {
			Log.d("Error", "Clear cookie failed");
		}
	}
	
	public void StartWebView(int platformType, String url) {
		// The platform type and URL reach WebViewActivity as the extras "platformtype" and "url".
		Intent myintent = new Intent(getActivity(), WebViewActivity.class);
		myintent.putExtra("platformtype", platformType);
		myintent.putExtra("url", url);
		getActivity().startActivity(myintent);
	}

	public void ShareToWechatWithText(String title, String description, String url, int scene){
		Log.d("test", "Begin ShareToWechatWithText");
		WXWebpageObject webpageObj = new WXWebpageObject();		
		Log.d("test", "create WXWebpageObject()");
		webpageObj.webpageUrl = url;
		
		WXMediaMessage msg = new WXMediaMessage(webpageObj);
		msg.title = title;
		msg.description = description;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id here is the bare millisecond time, with no type prefix.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = scene;
		wxApi.sendReq(req);
	}
	
    /**
     * With type "text" and a time of 12345 the result is "text12345"; a null type gives just
     * "12345".
     */
    private String buildTransaction(final String type) {    	
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();    	
    }
    
	public enum WechatMessageType{
		WXMESSAGE_TYPE_TEXT,
		WXMESSAGE_TYPE_IMG,
		WXMESSAGE_TYPE_MUSIC,
		WXMESSAGE_TYPE_VIDEO,
		WXMESSAGE_TYPE_WEBPAGE
	}
    
    /**
     * The bitmap is encoded as PNG into memory. With needRecycle true it is recycled after
     * compressing, so the caller must not use it afterwards.
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
    	if (needRecycle) {
    		bmp.recycle();
    	}
    	
    	byte[] result = output.toByteArray();
    	try {
    		output.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return result;
    }
}
