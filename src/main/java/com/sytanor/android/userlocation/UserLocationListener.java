package com.sytanor.android.userlocation;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Keeps the best fix seen so far and saves each improvement on a background SaveTask.
 */
class UserLocationListener implements LocationListener {

	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final int SIGNIFICANTLY_NEWER_AFTER = 1000 * 60 * 5;

	final UserLocationManager mngr;
	Location savedLocation;

	UserLocationListener(UserLocationManager mngr) {
		this.mngr = mngr;
		loadLastKnownLocation();
	}

	protected void loadLastKnownLocation() {
		LocationManager lm = mngr.getLocationManager();
		// Only enabled providers are asked; GPS is dropped when the user turned it off in
		// settings.
		List<String> providers = lm.getProviders(true);
		if (providers != null) {
			if (!mngr.isUseGPS()) {
				providers.remove(LocationManager.GPS_PROVIDER);
			}
			// reset savedLocation only if we have more then 1 provider
			// (if there is only one we can't select the most accurate)
			if (providers.size() > 1) {
				savedLocation = null;
			}
			for (String provider : providers) {
				Location loaded = lm.getLastKnownLocation(provider);
				if (shouldUpdate(loaded, savedLocation)) {
					savedLocation = loaded;
				}
			}
		}
	}

	public Location getLastSavedLocation() {
		return savedLocation;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// The coordinates are copied into finals because the anonymous task reads them later on
		// another thread.
		if (location != null && shouldUpdate(location, savedLocation)) {
			savedLocation = location;
			final double latitude = location.getLatitude();
			final double longitude = location.getLongitude();
			new SaveTask() {
				@Override
				protected Boolean doInBackground(UserLocationManager... params) {
					// params[0] is the manager passed to execute().
					return params[0].updateAutoLocation(latitude, longitude);
				}
			}.execute(mngr);
		}
	}

	protected boolean shouldUpdate(Location location, Location currentLocation) {

		if (currentLocation == null) {
			// A new location is always better than no location
			return true;
		}

		if (location == null) {
			// A null location is never better than previous location
			return false;
		}

		long timeDelta = location.getTime() - currentLocation.getTime();
		boolean isSignificantlyNewer = (timeDelta > SIGNIFICANTLY_NEWER_AFTER);
		boolean isSignificantlyOlder = (timeDelta < -SIGNIFICANTLY_NEWER_AFTER);
		boolean isNewer = (timeDelta > 0);

		// If it's been more than five minutes since the current location, use the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// A newer fix from the same provider is still accepted when it is at most 200 metres less
		// accurate.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

}
