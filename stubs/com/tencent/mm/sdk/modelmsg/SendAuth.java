// Stand-in for the WeChat SDK's SendAuth (a sign-in service, not rebuilt): only what the plug-in uses.
package com.tencent.mm.sdk.modelmsg;

public class SendAuth {
	public static class Req {
		public String scope;
		public String state;
	}
}
