/*
 * Checks WeChatPlugin on a Robolectric activity: Init attaches the single instance as the content
 * fragment and keeps only its first app id, IsWeChatInstalled answers from the package manager but
 * only once Init has run, and the auth request and auth answers are checked through the log lines
 * they leave. Each test starts from a new instance.
 */
package com.wellavio.baccarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WeChatPluginTest {
	private Activity activity;

	@Before
	public void setUp() {
		// Clearing the static mSelf makes instance() build a new plug-in in each test, so an app
		// id or game object from an earlier test cannot carry over.
		ReflectionHelpers.setStaticField(WeChatPlugin.class, "mSelf", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	private void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * True when any message logged under tag so far contains text as a substring.
	 */
	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}

	@Test
	public void initAttachesToTheContentViewAndRegistersOnce() {
		installWeChat();
		assertNull(WeChatPlugin.AppId());

		WeChatPlugin.instance().Init("wx123", "Lobby");
		// Fragment transactions commit on the main looper, so the fragment can only be found after
		// it runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(WeChatPlugin.instance(), activity.getFragmentManager().findFragmentById(android.R.id.content));
		assertTrue(logged("Unity", "Registration Success: true"));
		assertEquals("wx123", WeChatPlugin.AppId());

		// A second Init leaves the first app id in place.
		WeChatPlugin.instance().Init("wx456", "Other");
		assertEquals("wx123", WeChatPlugin.AppId());
	}

	@Test
	public void isWeChatInstalledAnswersOnlyAfterInit() {
		installWeChat();
		// Before Init the answer is false although the package is installed.
		assertFalse(WeChatPlugin.instance().IsWeChatInstalled());
		WeChatPlugin.instance().Init("wx123", "Lobby");
		assertTrue(WeChatPlugin.instance().IsWeChatInstalled());
		// Removing the package turns the answer back to false, so it is looked up on every call.
		shadowOf(activity.getPackageManager()).removePackage("com.tencent.mm");
		assertFalse(WeChatPlugin.instance().IsWeChatInstalled());
	}

	@Test
	public void sendAuthRequestAsksForTheUserInfoScope() {
		WeChatPlugin.instance().Init("wx123", "Lobby");
		WeChatPlugin.instance().SendAuthRequest();
		assertTrue(logged("WeChat", "appId=wx123 scope=snsapi_userinfo state=wbc"));
	}

	@Test
	public void authAnswersReachTheGameObjectGivenToInit() {
		// Before Init the answer is still passed on, with no game object name.
		WeChatPlugin.instance().OnAuthOk("early");
		assertTrue(logged("Unity", "gameObject= method=OnGetAuthCodeOk message=early"));

		WeChatPlugin.instance().Init("wx123", "Lobby");
		WeChatPlugin.instance().OnAuthOk("code42");
		WeChatPlugin.instance().OnAuthError(-4);
		assertTrue(logged("Unity", "gameObject=Lobby method=OnGetAuthCodeOk message=code42"));
		assertTrue(logged("Unity", "gameObject=Lobby method=OnGetAuthCodeError message=-4"));
	}
}
