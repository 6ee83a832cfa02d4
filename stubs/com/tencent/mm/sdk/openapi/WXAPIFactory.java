// Stand-in for the WeChat SDK's WXAPIFactory (a sign-in service, not rebuilt). Its API answers from
// the device: WeChat counts as installed when package com.tencent.mm is; a request is only logged.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(final Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return isWXAppInstalled();
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(SendAuth.Req req) {
				Log.i("WeChat", "sendReq: appId=" + appId + " scope=" + req.scope + " state=" + req.state);
				return isWXAppInstalled();
			}
		};
	}
}
