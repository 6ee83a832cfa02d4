/*
 * Connects a Unity game to the WeChat SDK so it can get a login authorization code. A single
 * shared instance is reached through instance(). Init attaches the fragment to the current Unity
 * activity, creates and registers the WeChat API with the app id, and remembers which Unity game
 * object gets the results. SendAuthRequest needs Init to have run first, because it uses the API
 * object that Init creates. OnAuthOk and OnAuthError pass the outcome to that game object through
 * UnitySendMessage.
 */
package com.wellavio.baccarat;

import android.app.Fragment;
import android.util.Log;
import android.view.ViewGroup;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WeChatPlugin extends Fragment {

	/**
	 * Set by the first constructor call or lazily by instance(). Later constructions do not
	 * replace it.
	 */
	private static WeChatPlugin mSelf = null;
	private IWXAPI mApi;
	/**
	 * Set to true only at the end of Init. AppId and IsWeChatInstalled give null or false until
	 * then.
	 */
	private Boolean mInitialized = false;
	private String mGOName = "";
	private String mAppId = "";

	public WeChatPlugin() {
		// Only the first construction becomes the shared instance, so a fragment that the framework
		// recreates with the activity leaves the initialised one in place.
		if (mSelf == null) {
			mSelf = this;
		}
	}

	public static WeChatPlugin instance() {
		if (mSelf == null) {
			mSelf = new WeChatPlugin();
		}
		return mSelf;
	}

	public static String AppId() {
		if (!instance().mInitialized) {
			return null;
		}
		return instance().mAppId;
	}
	
	public void Init(String appId, String gameObjectName) {
		Log.d("Unity", "WeChatPlugin.Init: Begin");
		// A second Init call is ignored completely, even when it passes a different app id or game
		// object name.
		if (!mInitialized) {
			ViewGroup contentView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
			android.app.FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
			// Adds this fragment to the activity's content view. commit() schedules the
			// transaction rather than running it immediately.
			fm.beginTransaction().add(contentView.getId(), this).commit();

			mApi = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, appId);
			boolean success = mApi.registerApp(appId);
			Log.d("Unity", "WeChatPlugin.Init: Registration Success: " + success);

			mGOName = gameObjectName;
			mAppId = appId;
			mInitialized = true;
		}
	}
	
	public boolean IsWeChatInstalled() {
		if (!mInitialized) {
			return false;
		}
		return mApi.isWXAppInstalled();
	}

	public void SendAuthRequest() {
		Log.d("Unity", "WeChatPlugin.SendAuthRequest: Begin");
		SendAuth.Req req = new SendAuth.Req();
        // The scope and state sent are fixed strings and cannot be changed by the caller.
        req.scope = "snsapi_userinfo";
        req.state = "wbc";
        mApi.sendReq(req);
	}

	public void OnAuthOk(String authCode) {
		Log.d("Unity", "WeChatPlugin.OnAuthOk");
		ToUnity("OnGetAuthCodeOk", authCode);
	}

	public void OnAuthError(int errCode) {
		Log.d("Unity", "WeChatPlugin.OnAuthError: authCode=" + errCode);
		ToUnity("OnGetAuthCodeError", String.valueOf(errCode));
	}

	/**
	 * Sends msg to the Unity method named method on the game object that was stored by Init.
	 */
	private void ToUnity(String method, String msg) {
		Log.d("Unity", "WeChatPlugin.ToUnity: method=" + method);
		UnityPlayer.UnitySendMessage(mGOName, method, msg);
	}
}
