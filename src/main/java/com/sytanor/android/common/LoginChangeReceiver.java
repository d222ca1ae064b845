package com.sytanor.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.data.flat.UserSession;

/**
 * Receiver handling "logout" and all types of "login" actions so that you can act upon any login
 * change only once.
 */
public abstract class LoginChangeReceiver extends BroadcastReceiver {

	static final IntentFilter filter = new IntentFilter();

	static {
		filter.addCategory("com.sytanor.android.category.API_METHOD_RETURN"); // fw api return
		filter.addAction("com.sytanor.android.action.API_LOGIN"); // sytanor login
		filter.addAction("com.sytanor.android.action.API_LOGOUT"); // sytanor logout
		filter.addAction("com.sytanor.android.action.API_FB_LOGIN"); // facebook login
		filter.addAction("com.sytanor.android.action.API_GOOGLE_LOGIN"); // google login
	}

	/**
	 * The filter is static and shared by all instances. Unregister with the same context.
	 */
	public void register(Context context) {
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// A missing status reads as 0 and is ignored. Only calls that returned successfully reach
		// onLoginChange.
		int status = intent.getIntExtra("com.sytanor.android.extra.API_METHOD_STATUS", 0);
		if (status == ApiMethodCall.STATUS_SUCCESS_ACTION_EXECUTED)
			if ("com.sytanor.android.action.API_LOGIN".equals(action)
					|| "com.sytanor.android.action.API_FB_LOGIN".equals(action)
					|| "com.sytanor.android.action.API_GOOGLE_LOGIN".equals(action)
					|| "com.sytanor.android.action.API_LOGOUT".equals(action)) {
				// Logout takes this path too. Subclasses get only the current user id, not which
				// action happened.
				onLoginChange(UserSession.getCurrentUserId());
			}
	}

	protected abstract void onLoginChange(long userId);

}
