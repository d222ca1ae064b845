/*
 * Base receiver for the manager's location-change broadcast. register attaches it with the
 * matching filter, and onReceive passes the coords-only flag to subclasses, using false when the
 * extra is absent.
 */
package com.sytanor.android.userlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class UserLocationUpdateReceiver extends BroadcastReceiver {

	public static final IntentFilter intentFilter = new IntentFilter(UserLocationManager.ACTION_USER_LOCATION_CHANGE);

	public void register(Context ctx) {
		ctx.registerReceiver(this, intentFilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (UserLocationManager.ACTION_USER_LOCATION_CHANGE.equals(intent.getAction())) {
			// True means the place stayed the same and only its details changed, as decided by
			// UserLocation.coordsOnlyChanged.
			boolean coordsOnlyChanged = intent.getBooleanExtra(UserLocationManager.EXTRA_COORDS_ONLY_CHANGED, false);
			onUserLocationUpdated(coordsOnlyChanged);
		}
	}

	protected abstract void onUserLocationUpdated(boolean coordsOnlyChanged);

}
