/*
 * Base receiver that calls onUpdate only when a broadcast about getting all channels or the user's
 * favorite channels reports STATUS_SUCCESS_UPDATED. Subclasses register with FILTER and implement
 * onUpdate.
 */
package com.sytanor.android.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytanor.android.api.ApiMethodCall;

/**
 * Receive update events from tv channels API methods.
 *
 */
public abstract class TvChannelsUpdateReceiver extends BroadcastReceiver {
	public static final IntentFilter FILTER = new IntentFilter();

	static {
		FILTER.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
		FILTER.addAction("com.sytanor.android.action.API_GET_ALL_CHANNELS");
		FILTER.addAction("com.sytanor.android.action.API_GET_USER_FAVORITE_TV_CHANNELS");
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// A broadcast without the status extra reads as 0.
		int status = intent.getIntExtra("com.sytanor.android.extra.API_METHOD_STATUS", 0);
		if (status != ApiMethodCall.STATUS_SUCCESS_UPDATED)
			return;

		String action = intent.getAction();
		// The action is checked again, so onUpdate fires only for these two actions even if the
		// receiver is registered with another filter.
		if ("com.sytanor.android.action.API_GET_ALL_CHANNELS".equals(action)
				|| "com.sytanor.android.action.API_GET_USER_FAVORITE_TV_CHANNELS".equals(action))
			onUpdate();
	}

	protected abstract void onUpdate();
}
