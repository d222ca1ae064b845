// Stand-in for the Crittercism crash-reporting agent (a defunct service, not rebuilt):
// the calls the app makes, written to the log instead of a server.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

	private static final String TAG = "Crittercism";

	public static void init(Context context, String appId) {
		Log.i(TAG, "init " + appId);
	}

	public static void setUsername(String username) {
		Log.i(TAG, "username " + username);
	}

	public static void logHandledException(Throwable throwable) {
		Log.w(TAG, "handled exception", throwable);
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		Log.i(TAG, "breadcrumb " + breadcrumb);
	}
}
