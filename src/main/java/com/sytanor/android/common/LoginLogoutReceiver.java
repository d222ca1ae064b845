/*
 * Base receiver that splits user login and logout broadcasts into onUserLogin and onUserLogout;
 * subclasses get registered with the shared filter returned by getApiFilter.
 */
package com.sytanor.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class LoginLogoutReceiver extends BroadcastReceiver {

	private static final IntentFilter FILTER_API;

	public static IntentFilter getApiFilter() {
		return FILTER_API;
	}

	static {
		FILTER_API = new IntentFilter();
		FILTER_API.addCategory("com.sytanor.android.category.USER_LOGIN"); // sytanor login
		FILTER_API.addAction("com.sytanor.android.category.USER_LOGIN"); // sytanor login
		FILTER_API.addAction("com.sytanor.android.category.USER_LOGOUT"); // sytanor logout
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the exact login action goes to onUserLogin; every other action this receiver gets,
		// logout included, is handled as a logout.
		if (action.equals("com.sytanor.android.category.USER_LOGIN"))
			onUserLogin();
		else
			onUserLogout();
	}

	protected abstract void onUserLogin();

	protected abstract void onUserLogout();
}
