/*
 * A process-wide singleton that owns the current user location. It loads the saved location from a
 * dump file and tracks automatic fixes from the system LocationManager while at least one
 * foreground reference exists. It also accepts manual choices, saves each change on a background
 * thread and announces it with a package-scoped broadcast. Automatic updates stop after a timeout
 * or when the last foreground reference leaves. A manual choice reverts to automatic after a delay
 * unless the manual-only preference is set. Swaps of currentLocation and file access synchronize
 * on the FILE_NAME constant, while foreground counting and registration use the instance monitor.
 */
package com.sytanor.android.userlocation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;
import com.sytanor.android.Sytanor;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.City;
import com.sytanor.android.data.flat.DumpUtil;
import com.sytanor.android.util.CinemaCityUtil;

import java.sql.SQLException;
import java.util.List;

public class UserLocationManager {

	public static final int PROVIDER_NOT_PERMITTED = 0;
	public static final int PROVIDER_DISABLED = 1;
	public static final int PROVIDER_ENABLED = 2;

	// parameters for LocationManager.requestLocationUpdates()
	static final long UPDATES_MIN_TIME = 0;
	/**
	 * Passed to requestLocationUpdates: no minimum interval, and a new fix only after moving at
	 * least 10 metres.
	 */
	static final float UPDATES_DISTANCE = 10;
	
	/**
	 * Thirty minutes in milliseconds, after which a manual choice gives way to automatic location.
	 */
	static final long EXIT_MANUAL_MODE_DELAY = 30 * 60 * 1000;

	public static final String ACTION_USER_LOCATION_CHANGE = "com.sytanor.android.action.USER_LOCATION_CHANGE";
	public static final String EXTRA_COORDS_ONLY_CHANGED = "com.sytanor.android.extra.COORDS_ONLY_CHANGED";
	public static final String PREF_LOCATION_GPS = "location.use.gps";
	public static final String PREF_LOCATION_MANUAL = "location.use.manual";

	static final String FILE_NAME = "cinemaLocation";
	/**
	 * Order matters: isBestEnabledProvider treats earlier entries as better.
	 */
	static final String[] providers = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
			LocationManager.PASSIVE_PROVIDER };

	/**
	 * Sixty and fifteen seconds, after which automatic updates are switched off again.
	 */
	static final long LOCATION_UPDATES_TIMEOUT = 1000 * 60;
	static final long LOCATION_UPDATES_TIMEOUT_QUICK = 1000 * 15;

	// singleton
	volatile static UserLocationManager mngr;
	/**
	 * Together with the volatile mngr field, this supports double-checked creation in getInstance.
	 */
	static final Object lock = new Object();

	boolean useGPS = true;
	boolean useManualOnly = false;

	UserLocation autoLocation;
	UserLocation currentLocation;

	/**
	 * Raised by setForeground and lowered by setBackground; registerForAutoUpdates does nothing
	 * while the count is not positive.
	 */
	int foregroundReferences = 0;

	final Handler handler = new Handler(Sytanor.getApp().getMainLooper());
	final UserLocationListener locationListener;
	final Runnable autoModeCallback = new Runnable() {
		@Override
		public void run() {
			exitManualModeIfExpired();
		}
	};

	private Runnable timeoutTask;

	public static UserLocationManager getInstance() {
		if (mngr == null) {
			synchronized (lock) {
				if (mngr == null) {
					// Preloading runs on its own thread, so getInstance returns without waiting
					// for the file read.
					final UserLocationManager m = new UserLocationManager();
					(new Thread() {
						public void run() {
							m.preload(false);
						};
					}).start();
					mngr = m;
				}
			}
		}
		return mngr;
	}

	private UserLocationManager() {
		locationListener = new UserLocationListener(this);
	}

	/**
	 * Only the first reference registers for updates; each call is meant to be paired with
	 * setBackground.
	 */
	public synchronized void setForeground(boolean quickTimeout) {
		foregroundReferences++;
		if (foregroundReferences == 1) {
			registerForAutoUpdates(quickTimeout);
		}
	}

	public synchronized void setBackground() {
		// Updates are removed and the timeout is cancelled only when the last reference leaves.
		if (foregroundReferences == 1) {
			quitAutoUpdates();
			stopLocationUpdateTimer();
		}
		foregroundReferences--;
	}

	/**
	 * On the first call, preload reads the dump file on the calling thread; afterwards
	 * currentLocation is not null.
	 */
	public UserLocation getUserLocation(boolean quickTimeout) {
		preload(quickTimeout);
		return currentLocation;
	}

	public UserLocation getAutoLocation() {
		return autoLocation;
	}

	public int getProviderStatus(String provider) {
		try {
			return (getLocationManager().isProviderEnabled(provider)) ? PROVIDER_ENABLED : PROVIDER_DISABLED;
		} catch (SecurityException e) {
			return PROVIDER_NOT_PERMITTED;
		}
	}

	public boolean isAtLeastOneProviderPermitted() {
		return getLocationManager().getProviders(false).size() > 0;
	}

	public boolean isAtLeastOneProviderEnabled() {
		return getLocationManager().getProviders(true).size() > 0;
	}

	/**
	 * Walks the ranking from best to worst. Returns true if the provider is reached before any
	 * better enabled one. For example, with GPS disabled and network enabled, network gives true
	 * and passive gives false. An unranked provider gives true only when none of the three is
	 * enabled.
	 */
	public boolean isBestEnabledProvider(String provider) {
		List<String> enabled = getLocationManager().getProviders(true);
		for (String p : providers) {
			if (p.equals(provider)) {
				return true;
			}
			if (enabled.indexOf(p) > -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false when no provider has a last known fix; registration for future fixes happens
	 * either way.
	 */
	public boolean autoLocate() {
		// Asking for automatic location switches to automatic mode, so that the fixes still to come
		// become current even when no last known fix exists yet.
		if (currentLocation != null) {
			currentLocation.auto = true;
		}
		registerForAutoUpdates(false);
		return setLastKnowLocation();
	}

	public boolean setLocation(City city) {
		return setLocation(city, null);
	}

	/**
	 * The entities are already loaded, so no populate is needed. Automatic updates are removed
	 * before the location is applied.
	 */
	public boolean setLocation(City city, Cinema cinema) {
		UserLocation userLocation = new UserLocation();
		if (city != null) {
			userLocation.city = city;
			userLocation.cityId = city.getId();
		}
		if (cinema != null) {
			userLocation.cinema = cinema;
			userLocation.cinemaId = cinema.getId();
		}
		userLocation.auto = false;
		quitAutoUpdates();
		return doSetLocation(userLocation);
	}

	public boolean setLocation(long cityId) {
		return setLocation(cityId, UserLocation.ID_NONE);
	}

	/**
	 * Only ids are known here, so populate loads the matching entities.
	 */
	public boolean setLocation(long cityId, long cinemaId) {
		UserLocation userLocation = new UserLocation();
		userLocation.cityId = cityId;
		userLocation.cinemaId = cinemaId;
		userLocation.auto = false;
		quitAutoUpdates();
		userLocation.populate();
		return doSetLocation(userLocation);
	}

	/**
	 * Does nothing when the new location equals the current one. coordsOnlyChanged is computed
	 * against the old location before the swap, and a manual location restarts the revert
	 * countdown. Always returns true.
	 */
	boolean doSetLocation(UserLocation newLocation) {
		if (!UserLocation.equals(currentLocation, newLocation)) {
			boolean coordsOnlyChanged;
			synchronized (FILE_NAME) {
				coordsOnlyChanged = UserLocation.coordsOnlyChanged(currentLocation, newLocation);
				currentLocation = newLocation;
			}
			if (!currentLocation.isAuto()) {
				onSetManual();
			}
			broadcastChange(coordsOnlyChanged);
			saveCurrentLocationAsync();
		}
		return true;
	}

	void broadcastChange(boolean coordsOnlyChanged) {
		Intent i = new Intent(ACTION_USER_LOCATION_CHANGE);
		// Restricted to this app's package, so only its own receivers get the broadcast.
		i.setPackage("com.sytanor.android");
		i.putExtra(EXTRA_COORDS_ONLY_CHANGED, coordsOnlyChanged);
		Sytanor.getApp().sendBroadcast(i);
	}

	/**
	 * The check is repeated under the lock because the save runs on another thread.
	 */
	void saveCurrentLocation() {
		if (currentLocation != null) {
			synchronized (FILE_NAME) {
				if (currentLocation != null) {
					DumpUtil.dump(FILE_NAME, currentLocation);
				}
			}
		}
	}

	void saveCurrentLocationAsync() {
		if (currentLocation != null) {
			(new Thread() {
				public void run() {
					saveCurrentLocation();
				}
			}).start();
		}
	}

	/**
	 * Preferences are read again on every call. The file is read only while currentLocation is
	 * null, checked twice under the lock so that the getInstance thread and a caller load it only
	 * once. An automatic location then registers for updates; a manual one starts the expiry
	 * check.
	 */
	void preload(boolean quickTimeout) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp());
		useGPS = settings.getBoolean(PREF_LOCATION_GPS, true);
		useManualOnly = settings.getBoolean(PREF_LOCATION_MANUAL, false);
		if (currentLocation == null) {
			synchronized (FILE_NAME) {
				if (currentLocation == null) {
					// Without a file, a fresh location has no city, no cinema and auto false. It
					// takes the manual path, and after thirty minutes it is switched to automatic
					// unless manual-only is set.
					UserLocation loaded = (UserLocation) DumpUtil.bootstrap(FILE_NAME);
					if (loaded == null) {
						currentLocation = new UserLocation();
					} else {
						loaded.populate();
						currentLocation = loaded;
					}
					if (currentLocation.isAuto())
						registerForAutoUpdates(quickTimeout);
					else
						exitManualModeIfExpired();
				}
			}
		}
	}

	/**
	 * Refreshes the listener's best last known fix before reading it.
	 */
	boolean setLastKnowLocation() {
		locationListener.loadLastKnownLocation();
		Location savedLocation = locationListener.getLastSavedLocation();
		if (savedLocation != null) {
			updateAutoLocation(savedLocation.getLatitude(), savedLocation.getLongitude());
			// Applies the fix even when the current location is manual. When the location is
			// already automatic, updateAutoLocation has set it, and this call changes nothing.
			return doSetLocation(autoLocation);
		}
		return false;
	}

	/**
	 * Reached from the listener's SaveTask in the background or inline from setLastKnowLocation;
	 * populate runs the database lookups on that thread. The fix is always cached in autoLocation,
	 * but it becomes current only in automatic mode.
	 */
	boolean updateAutoLocation(double latitude, double longitude) {
		UserLocation userLocation = new UserLocation();
		userLocation.latitude = latitude;
		userLocation.longitude = longitude;
		userLocation.auto = true;
		userLocation.populate();
		autoLocation = userLocation;
		if (currentLocation != null && currentLocation.isAuto()) {
			return doSetLocation(userLocation);
		} else {
			stopLocationUpdateTimer();
			return true;
		}
	}

	/**
	 * Existing registrations are removed first so repeated calls do not stack. getProviders(false)
	 * also lists disabled providers, and callbacks arrive on the main looper.
	 */
	synchronized void registerForAutoUpdates(boolean quickTimeout) {
		quitAutoUpdates();
		if (hasForegroundReferences()) {
			List<String> permittedProviders = getLocationManager().getProviders(false);
			if (permittedProviders != null) {
				if (!useGPS) {
					permittedProviders.remove(LocationManager.GPS_PROVIDER);
				}
				if (permittedProviders.size() > 0) {
					startLocationUpdateTimer(quickTimeout);
					for (String provider : permittedProviders) {
						getLocationManager().requestLocationUpdates(provider, UPDATES_MIN_TIME, UPDATES_DISTANCE,
								locationListener, Sytanor.getApp().getMainLooper());
					}
				}
			}
		}
	}

	private void startLocationUpdateTimer(boolean quickTimeout) {
		// Only one timeout is pending at a time; a second start keeps the original deadline.
		if (timeoutTask == null) {
			timeoutTask = new Runnable() {
				@Override
				public void run() {
					quitAutoUpdates();
					timeoutTask = null;
				}
			};
			handler.postDelayed(timeoutTask, quickTimeout ? LOCATION_UPDATES_TIMEOUT_QUICK : LOCATION_UPDATES_TIMEOUT);
		}
	}

	private void stopLocationUpdateTimer() {
		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
	}

	/**
	 * Returns ID_NONE when the lookup fails with a SQLException.
	 */
	public long getDefaultCityId() {
		FwOrmLiteHelper ormLiteHelper = Sytanor.getOrmLiteHelper();
		try {
			City city = CinemaCityUtil.getCityForName(ormLiteHelper, UserLocation.NAME_CITY_DEFAULT);
			return city.getId();
		} catch (SQLException e) {
			Crittercism.logHandledException(e);
		}
		return UserLocation.ID_NONE;
	}

	boolean hasForegroundReferences() {
		return foregroundReferences > 0;
	}

	void quitAutoUpdates() {
		getLocationManager().removeUpdates(locationListener);
	}
	
	/**
	 * Removing the callback first keeps a single pending check and restarts the full thirty-minute
	 * wait.
	 */
	void onSetManual() {
		handler.removeCallbacks(autoModeCallback);
		handler.postDelayed(autoModeCallback, EXIT_MANUAL_MODE_DELAY);
	}

	/**
	 * Called at startup for a manual location and by autoModeCallback. It keeps rescheduling
	 * itself until it switches to automatic mode through autoLocate.
	 */
	protected void exitManualModeIfExpired() {
		long now = System.currentTimeMillis();
		// E.g. a manual choice made 10 minutes ago schedules the next check in 20 minutes. An
		// expired one kept by the manual-only setting is checked again after a whole delay.
		long timePastFromLastChange = now - currentLocation.timestamp;
		if (timePastFromLastChange >= EXIT_MANUAL_MODE_DELAY && !useManualOnly) {
			autoLocate();
		} else {
			handler.postDelayed(autoModeCallback, timePastFromLastChange >= EXIT_MANUAL_MODE_DELAY ? EXIT_MANUAL_MODE_DELAY
					: EXIT_MANUAL_MODE_DELAY - timePastFromLastChange);
		}
		
	}

	LocationManager getLocationManager() {
		return (LocationManager) Sytanor.getApp().getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isUseGPS() {
		return useGPS;
	}

	/**
	 * Re-registers providers when the current location is automatic.
	 */
	public void setUseGPS(boolean useGPS) {
		this.useGPS = useGPS;
		if (getUserLocation(false).isAuto())
			registerForAutoUpdates(false);
	}

	public boolean isUseManualOnly() {
		return useManualOnly;
	}

	/**
	 * Only the next expiry check reads this value; pending callbacks are not rescheduled.
	 */
	public void setUseManualOnly(boolean useManualOnly) {
		this.useManualOnly = useManualOnly;
	}

}
