// Stand-in for Unity's UnityPlayer (the engine, which is not to be had here): only the members that
// the plug-in calls. UnitySendMessage logs what would reach the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage: gameObject=" + gameObject + " method=" + method + " message=" + message);
	}
}
