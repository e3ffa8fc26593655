// Stand-in for the Unity engine, which the plug-ins run inside: it holds the game's current
// activity and logs each message sent to the game under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		// This stub only logs; Unity delivers the message to the game object's method.
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
