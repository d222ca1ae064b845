/*
 * Base receiver that turns the manager's set and unset broadcasts into calls on two abstract
 * methods, passing along the seance id from the intent. FILTER matches exactly those two actions.
 */
package com.sytanor.android.tv.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class TvNotificationSaveReceiver extends BroadcastReceiver {

	public static final IntentFilter FILTER = new IntentFilter();

	static {
		FILTER.addAction(TvNotificationsManager.ACTION_SET_TV_NOTIFICATION);
		FILTER.addAction(TvNotificationsManager.ACTION_UNSET_TV_NOTIFICATION);
	}

	public TvNotificationSaveReceiver() {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		// A missing id arrives as -1; the extra name must match the one
		// TvNotificationsManager.broadcast writes.
		long tvSeanceId = intent.getLongExtra("com.sytanor.android.extra.TV_SEANCE_ID", -1);
		if (TvNotificationsManager.ACTION_SET_TV_NOTIFICATION.equals(action)) {
			onSetNotification(tvSeanceId);
		} else if (TvNotificationsManager.ACTION_UNSET_TV_NOTIFICATION.equals(action)) {
			onUnsetNotification(tvSeanceId);
		}
	}

	public abstract void onSetNotification(final long tvSeanceId);

	public abstract void onUnsetNotification(final long tvSeanceId);
}
