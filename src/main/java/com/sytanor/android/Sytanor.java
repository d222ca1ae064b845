/*
 * Android application object that starts shared services when the process launches and holds the
 * app-wide intent action, extra and category names, cookie names and base URL. On startup,
 * onCreate opens the ORMLite helper and records the screen size. It then sets up the image loader,
 * publishes the instance through getApp, installs the HTTP response cache, may wrap the default
 * uncaught-exception handler, starts the TV schedule alarm service and checks the installed
 * Facebook app version. The static screen, connectivity and ORM helpers reach this instance
 * through getApp, which is null until onCreate has assigned it. The string-splitting helpers need
 * no state.
 */
package com.sytanor.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.crittercism.app.Crittercism;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.tv.TvScheduleAlarmService;
import com.sytanor.android.util.FacebookVersionStringException;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Sytanor extends Application {
	public static final String APP_VERSION = "1.0";

	/**
	 * The three flags below are computed from DEBUG once, when the class initializes, so assigning
	 * DEBUG later does not change them. With DEBUG false, REPORT_CRASH_LOG and
	 * SHOW_EXCEPTION_MESSAGES are false and REPORT_CRASH_EXTERNAL is true.
	 */
	public static boolean DEBUG = false;
	public static boolean REPORT_CRASH_LOG = DEBUG ? true : false;
	public static boolean SHOW_EXCEPTION_MESSAGES = DEBUG ? true : false;
	public static boolean REPORT_CRASH_EXTERNAL = DEBUG ? false : true;

	public static final String PACKAGE_NAME = "com.sytanor.android";

	public static final String COOKIE_SESSION_ID = "_artuser_sessionId";
	public static final String COOKIE_REMEMBER_ME = "_artuser_prm";

	/**
	 * Read once at class initialization from ApplicationProperties under the key api.baseUrl,
	 * passing the literal URL as the default argument.
	 */
	public static final String FW_BASE_URL = ApplicationProperties.getString("api.baseUrl", "http://www.sytanor.pl");

	public static final String FACEBOOK_ANDROID_APP_NAME = "com.facebook.katana";
	/**
	 * Compared against the installed Facebook package's versionName in
	 * checkIfFacebookAppInstalledAndHasSupportedVersion.
	 */
	public static final String FACEBOOK_APP_MIN_VERSION = "1.9.8";

	public static final String FW_API_URI_SCHEME = "fwapi";
	/**
	 * An opaque URI built from the scheme above, giving "fwapi:data".
	 */
	public static final Uri FW_API_DATA_URI_BASE = Uri
			.parse(FW_API_URI_SCHEME + ":data");

	public static final String ACTION_USER_LOCATION_UPDATE = PACKAGE_NAME
			+ ".action.USER_LOCATION_UPDATE";

	public static final String ACTION_WALL_RESET = PACKAGE_NAME
			+ ".action.WALL_RESET";
	/**
	 * The string uses the ".category." segment, so it equals CATEGORY_USER_LOGIN below, and
	 * anything matching one of them matches the other.
	 */
	public static final String ACTION_USER_LOGIN = PACKAGE_NAME
			+ ".category.USER_LOGIN";
	public static final String ACTION_USER_LOGOUT = PACKAGE_NAME
			+ ".category.USER_LOGOUT";
	public static final String ACTION_NEXT = PACKAGE_NAME + ".action.NEXT";
	public static final String ACTION_PREV = PACKAGE_NAME + ".action.PREV";
	public static final String ACTION_LOAD_IMAGE = PACKAGE_NAME
			+ ".action.LOAD_IMAGE";

	public static final String ACTION_API_METHOD_BATCH = PACKAGE_NAME
			+ ".action.API_METHOD_BATCH";
	public static final String ACTION_API_METHOD_FLUSH = PACKAGE_NAME
			+ ".action.API_METHOD_FLUSH";

	public static final String ACTION_API_LOGIN = PACKAGE_NAME
			+ ".action.API_LOGIN";
	public static final String ACTION_API_GOOGLE_LOGIN = PACKAGE_NAME
			+ ".action.API_GOOGLE_LOGIN";
	public static final String ACTION_API_LOGOUT = PACKAGE_NAME
			+ ".action.API_LOGOUT";
	public static final String ACTION_API_FB_LOGIN = PACKAGE_NAME
			+ ".action.API_FB_LOGIN";
	public static final String ACTION_API_GET_UNREAD_FRIEND_VOTE_FILM_EVENTS_COUNT = PACKAGE_NAME
			+ ".action.GET_UNREAD_FRIEND_VOTE_FILM_EVENTS_COUNT";

	public static final String ACTION_API_GET_FILMS_INFO_SHORT = PACKAGE_NAME
			+ ".action.API_GET_FILMS_INFO_SHORT";
	public static final String ACTION_API_GET_PERSON_PROFESSION_COUNTS = PACKAGE_NAME
			+ ".action.API_GET_PERSON_PROFESSION_COUNTS";
	public static final String ACTION_API_GET_PERSON_BIOGRAPHY = PACKAGE_NAME
			+ ".action.API_GET_PERSON_BIOGRAPHY";
	public static final String ACTION_API_GET_FILM_PERSONS_LEAD = PACKAGE_NAME
			+ ".action.API_GET_FILM_PERSONS_LEAD";
	public static final String ACTION_API_GET_PERSON_INFO_FULL = PACKAGE_NAME
			+ ".action.API_GET_PERSON_INFO_FULL";
	public static final String ACTION_API_GET_FILM_REVIEW = PACKAGE_NAME
			+ ".action.API_GET_FILM_REVIEW";
	public static final String ACTION_API_GET_FILM_VIDEOS = PACKAGE_NAME
			+ ".action.API_GET_FILM_VIDEOS";
	public static final String ACTION_API_GET_PERSON_FILMS_LEAD = PACKAGE_NAME
			+ ".action.API_GET_PERSON_FILMS_LEAD";
	public static final String ACTION_API_GET_FILM_IMAGES = PACKAGE_NAME
			+ ".action.API_GET_FILM_IMAGES";
	public static final String ACTION_API_GET_PERSON_IMAGES = PACKAGE_NAME
			+ ".action.API_GET_PERSON_IMAGES";
	public static final String ACTION_API_GET_PERSON_FILMS = PACKAGE_NAME
			+ ".action.API_GET_PERSON_FILMS";
	public static final String ACTION_API_GET_FILM_INFO_FULL = PACKAGE_NAME
			+ ".action.API_GET_FILM_INFO_FULL";
	public static final String ACTION_API_GET_USER_FRIENDS = PACKAGE_NAME
			+ ".action.API_GET_USER_FRIENDS";
	public static final String ACTION_API_GET_FILM_DESCRIPTION = PACKAGE_NAME
			+ ".action.API_GET_FILM_DESCRIPTION";
	public static final String ACTION_API_GET_FILM_COMMENTS = PACKAGE_NAME
			+ ".action.API_GET_FILM_COMMENTS";
	public static final String ACTION_API_GET_FILM_PERSONS = PACKAGE_NAME
			+ ".action.API_GET_FILM_PERSONS";
	public static final String ACTION_API_GET_FILM_PROFESSION_COUNTS = PACKAGE_NAME
			+ ".action.API_GET_FILM_PROFESSION_COUNTS";
	public static final String ACTION_API_GET_GAME_INFO = PACKAGE_NAME
			+ ".action.ACTION_API_GET_GAME_INFO";
	public static final String ACTION_API_GET_CONFIGURATION = PACKAGE_NAME
			+ ".action.API_GET_CONFIGURATION";
	public static final String ACTION_API_GET_USER_FAVORITE_CINEMAS = PACKAGE_NAME
			+ ".action.API_GET_USER_FAVORITE_CINEMAS";
	public static final String ACTION_API_ADD_USER_FAVORITE_CINEMA = PACKAGE_NAME
			+ ".action.API_ADD_USER_FAVORITE_CINEMA";
	public static final String ACTION_API_REMOVE_USER_FAVORITE_CINEMA = PACKAGE_NAME
			+ ".action.API_REMOVE_USER_FAVORITE_CINEMA";
	public static final String ACTION_API_GET_REPERTOIRE = PACKAGE_NAME
			+ ".action.API_GET_REPERTOIRE";
	public static final String ACTION_API_GET_CITY_REPRTOIRE_DAYS = PACKAGE_NAME
			+ ".action.API_GET_CITY_REPRTOIRE_DAYS";
	public static final String ACTION_API_GET_REPERTOIRE_BY_CINEMA = PACKAGE_NAME
			+ ".action.API_GET_REPERTOIRE_BY_CINEMA";
	public static final String ACTION_API_GET_CINEMA_REPRTOIRE_DAYS = PACKAGE_NAME
			+ ".action.API_GET_CINEMA_REPRTOIRE_DAYS";
	public static final String ACTION_API_GET_USER_FILM_VOTES = PACKAGE_NAME
			+ ".action.API_GET_USER_FILM_VOTES";
	public static final String ACTION_API_GET_USER_PERSON_VOTES = PACKAGE_NAME
			+ ".action.API_GET_USER_PERSON_VOTES";
	public static final String ACTION_API_GET_USER_FILM_WANT_TO_SEE = PACKAGE_NAME
			+ ".action.API_GET_USER_FILM_WANT_TO_SEE";
	public static final String ACTION_API_GET_USER_FILM_WANT_TO_SEE_DETAILS = PACKAGE_NAME
			+ ".action.API_GET_USER_FILM_WANT_TO_SEE_DETAILS";
	public static final String ACTION_API_ADD_USER_FILM_WANT_TO_SEE = PACKAGE_NAME
			+ ".action.API_ADD_USER_FILM_WANT_TO_SEE";
	public static final String ACTION_API_REMOVE_USER_FILM_WANT_TO_SEE = PACKAGE_NAME
			+ ".action.API_REMOVE_USER_FILM_WANT_TO_SEE";
	public static final String ACTION_API_ADD_USER_FILM_VOTE = PACKAGE_NAME
			+ ".action.API_ADD_USER_FILM_VOTE";
	public static final String ACTION_API_REMOVE_USER_FILM_VOTE = PACKAGE_NAME
			+ ".action.API_REMOVE_USER_FILM_VOTE";
	public static final String ACTION_API_ADD_USER_PERSON_VOTE = PACKAGE_NAME
			+ ".action.API_ADD_USER_PERSON_VOTE";
	public static final String ACTION_API_REMOVE_USER_PERSON_VOTE = PACKAGE_NAME
			+ ".action.API_REMOVE_USER_PERSON_VOTE";
	public static final String ACTION_API_ADD_VOTE_FILM_FRIEND_LIKE = PACKAGE_NAME
			+ ".action.API_ADD_VOTE_FILM_FRIEND_LIKE";
	public static final String ACTION_API_REMOVE_VOTE_FILM_FRIEND_LIKE = PACKAGE_NAME
			+ ".action.API_REMOVE_VOTE_FILM_FRIEND_LIKE";
	public static final String ACTION_API_ADD_VOTE_FILM_FRIEND_COMMENT = PACKAGE_NAME
			+ ".action.API_ADD_VOTE_FILM_FRIEND_COMMENT";
	public static final String ACTION_API_SET_USER_PROPERTY = PACKAGE_NAME
			+ ".action.API_SET_USER_PROPERTY";
	public static final String ACTION_API_GET_ALL_CHANNELS = PACKAGE_NAME
			+ ".action.API_GET_ALL_CHANNELS";
	public static final String ACTION_API_GET_TV_SCHEDULE = PACKAGE_NAME
			+ ".action.API_GET_TV_SCHEDULE";
	public static final String ACTION_API_GET_USER_FAVORITE_TV_CHANNELS = PACKAGE_NAME
			+ ".action.API_GET_USER_FAVORITE_TV_CHANNELS";
	public static final String ACTION_API_GET_ADS = PACKAGE_NAME
			+ ".action.API_GET_ADS";
	public static final String ACTION_API_GET_UNREAD_NOTIFICATIONS_COUNT = PACKAGE_NAME
			+ ".action.GET_UNREAD_NOTIFICATIONS_COUNT";
	public static final String ACTION_API_GET_USER_TV_SCHEDULE_NOTIFICATIONS = PACKAGE_NAME
			+ ".action.API_GET_USER_TV_SCHEDULE_NOTIFICATIONS";
	public static final String ACTION_API_ADD_USER_TV_SCHEDULE_NOTIFICATION = PACKAGE_NAME
			+ ".action.API_ADD_USER_TV_SCHEDULE_NOTIFICATION";
	public static final String ACTION_API_REMOVE_USER_TV_SCHEDULE_NOTIFICATION = PACKAGE_NAME
			+ ".action.API_REMOVE_USER_TV_SCHEDULE_NOTIFICATION";
	public static final String ACTION_API_GET_TV_SCHEDULE_RECOMMENDATIONS = PACKAGE_NAME
			+ ".action.API_GET_TV_SCHEDULE_RECOMMENDATIONS";
	public static final String ACTION_USER_FAVORITE_TV_CHANNEL_ADD = PACKAGE_NAME
			+ ".action.USER_FAVORITE_TV_CHANNEL_ADD";
	public static final String ACTION_USER_FAVORITE_TV_CHANNEL_REMOVE = PACKAGE_NAME
			+ ".action.USER_FAVORITE_TV_CHANNEL_REMOVE";
	public static final String ACTION_API_GET_ALL_CINEMAS = PACKAGE_NAME
			+ ".action.API_GET_ALL_CINEMAS";
	public static final String ACTION_API_GET_ALL_CITIES = PACKAGE_NAME
			+ ".action.API_GET_ALL_CITIES";

	public static final String EXTRA_TV_SEANCE_ID = PACKAGE_NAME
			+ ".extra.TV_SEANCE_ID";
	public static final String EXTRA_CINEMA_IDS = PACKAGE_NAME
			+ ".extra.CINEMA_IDS";
	public static final String EXTRA_UNREAD_NOTIFICATIONS_COUNT = PACKAGE_NAME
			+ ".extra.UNREAD_NOTIFICATIONS_COUNT";
	public static final String EXTRA_TV_CHANNEL_ID = PACKAGE_NAME
			+ ".extra.TV_CHANNEL_ID";
	public static final String EXTRA_TV_CHANNEL_IDS = PACKAGE_NAME
			+ ".extra.TV_CHANNEL_IDS";
	public static final String EXTRA_CINEMA_ID = PACKAGE_NAME
			+ ".extra.CINEMA_ID";
	public static final String EXTRA_FILM_ID = PACKAGE_NAME + ".extra.FILM_ID";
	public static final String EXTRA_FILM_IDS_ARRAY = PACKAGE_NAME
			+ ".extra.FILM_IDS_ARRAY";
	public static final String EXTRA_FILM_VOTES_ARRAY = PACKAGE_NAME
			+ ".extra.FILM_VOTES_ARRAY";
	public static final String EXTRA_FILM_TYPE = PACKAGE_NAME
			+ ".extra.FILM_TYPE";
	public static final String EXTRA_FILM_TITLE = PACKAGE_NAME
			+ ".extra.FILM_TITLE";
	public static final String EXTRA_SEARCH_QUERY = PACKAGE_NAME
			+ ".extra.SEARCH_QUERY";
	public static final String EXTRA_SEARCH_MENU = PACKAGE_NAME
			+ ".extra.SEARCH_MENU";
	public static final String EXTRA_PERSON_ID = PACKAGE_NAME
			+ ".extra.PERSON_ID";
	public static final String EXTRA_USER_ID = PACKAGE_NAME + ".extra.USER_ID";
	public static final String EXTRA_DAY = PACKAGE_NAME + ".extra.DAY";
	public static final String EXTRA_URL_PREFIX = PACKAGE_NAME
			+ ".extra.URL_PREFIX";
	public static final String EXTRA_IMAGE_PATH = PACKAGE_NAME
			+ ".extra.GALLERY_IMAGES";
	public static final String EXTRA_FRIEND_USER_ID = PACKAGE_NAME
			+ ".extra.FRIEND_USER_ID";
	public static final String EXTRA_ASSOC_TYPE = PACKAGE_NAME
			+ ".extra.ASSOC_TYPE";
	public static final String EXTRA_FILM_VOTE_RATE = PACKAGE_NAME
			+ ".extra.FILM_VOTE_RATE";
	public static final String EXTRA_FILM_VOTE_COMMENT = PACKAGE_NAME
			+ ".extra.FILM_VOTE_COMMENT";
	public static final String EXTRA_PERSON_VOTE_RATE = PACKAGE_NAME
			+ ".extra.PERSON_VOTE_RATE";
	public static final String EXTRA_FILM_SET_WANT_TO_SEE = PACKAGE_NAME
			+ ".extra.FILM_SET_WANT_TO_SEE";
	public static final String EXTRA_PERSON_SET_FAVOURITE = PACKAGE_NAME
			+ ".extra.PERSON_SET_FAVOURITE";
	public static final String EXTRA_PAGE_NO = PACKAGE_NAME + ".extra.PAGE_NO";
	public static final String EXTRA_CITY_ID = PACKAGE_NAME + ".extra.CITY_ID";
	public static final String EXTRA_API_METHOD_NAME = PACKAGE_NAME
			+ ".extra.API_METHOD_NAME";
	@Deprecated
	public static final String EXTRA_API_METHOD_ARGUMENTS = PACKAGE_NAME
			+ ".extra.API_METHOD_ARGUMENTS";
	public static final String EXTRA_API_METHOD_STATUS = PACKAGE_NAME
			+ ".extra.API_METHOD_STATUS";
	public static final String EXTRA_API_FAILURE_EXCEPTION = PACKAGE_NAME
			+ ".extra.API_FAILURE_EXCEPTION";
	public static final String EXTRA_USER_NAME = PACKAGE_NAME
			+ ".extra.USER_NAME";

	public static final String CATEGORY_NOTIFICATIONS = PACKAGE_NAME
			+ ".category.NOTIFICATIONS";
	public static final String CATEGORY_WALL_RESET = PACKAGE_NAME
			+ ".category.WALL_RESET";
	public static final String CATEGORY_API_METHOD_CALL = PACKAGE_NAME
			+ ".category.API_METHOD_CALL";
	public static final String CATEGORY_API_METHOD_RETURN = PACKAGE_NAME
			+ ".category.API_METHOD_RETURN";
	/**
	 * Written as a literal but equal to PACKAGE_NAME + ".category.USER_LOGIN", which is the same
	 * value as ACTION_USER_LOGIN.
	 */
	public static final String CATEGORY_USER_LOGIN = "com.sytanor.android.category.USER_LOGIN";

	/**
	 * Assigned only in onCreate, after the image loader is initialized, so getApp and every static
	 * helper that uses it see null before that point.
	 */
	private static Sytanor appInstance = null;
	/**
	 * Pixel size of the default display, captured once in onCreate in the orientation current at
	 * startup and never updated on rotation here. Both stay 0 before onCreate, so canDisplayHD and
	 * canDisplay480p return false then.
	 */
	public static int height = 0;
	public static int width = 0;
	public boolean resetWall = false;
	/**
	 * Shared counters start at zero; AtomicLong lets several threads update them without extra
	 * locking.
	 */
	public AtomicLong userFilmVotesCount = new AtomicLong(0);
	public AtomicLong userPersonVotesCount = new AtomicLong(0);
	public AtomicLong userWantToSeeCount = new AtomicLong(0);
	public AtomicLong userFriendsCount = new AtomicLong(0);
	public boolean showTasteometerWelcome = true;
	public int unreadFriendVoteFilmEventsCount;
	public int unreadNotificationsCount;
	public Activity currentActivity;
	private FwOrmLiteHelper ormLiteHelper;
	/**
	 * Starts true and keeps its current value when the Facebook app is missing or its version
	 * string cannot be parsed. Only a successful version comparison changes it.
	 */
	public boolean hasSupportedFacebookAppVersion = true;

	public static Sytanor getApp() {
		return appInstance;
	}

	/**
	 * Uses the smaller side so the result does not depend on orientation. For example, 1280x800
	 * gives min 800, which is at least 720, so the result is true. 1024x600 gives 600, so this
	 * returns false while canDisplay480p returns true, unless the model matches
	 * isBuggySamsungTablet.
	 */
	public static boolean canDisplayHD() {
		return Math.min(height, width) >= 720 && !isBuggySamsungTablet();
	}

	public static boolean canDisplay480p() {
		return Math.min(height, width) >= 480 && !isBuggySamsungTablet();
	}

	/**
	 * A substring match on Build.MODEL, so model strings that carry extra text around these codes
	 * also match.
	 */
	public static boolean isBuggySamsungTablet() {
		return Build.MODEL.contains("GT-P7510")
				|| Build.MODEL.contains("GT-P7500")
				|| Build.MODEL.contains("GT-P7100") ? true : false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {

		// Obtained first, so the helper exists by the time appInstance makes getOrmLiteHelper
		// reachable. ORMLite's OpenHelperManager counts references, and this getHelper is balanced
		// by releaseHelper in onTerminate.
		ormLiteHelper = OpenHelperManager.getHelper(this,
				FwOrmLiteHelper.class);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		// Display.getSize is available from API 13, the first level above HONEYCOMB_MR1, so older
		// devices fall back to the deprecated getHeight and getWidth.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
			width = size.x;
		} else {
			//noinspection deprecation
			height = display.getHeight();
			//noinspection deprecation
			width = display.getWidth();
		}

		super.onCreate();

		// These defaults cache in memory and on disc for every display call that does not pass its
		// own options. ImageLoader must be initialized here before any view asks it to load an
		// image.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(
				defaultOptions).build();

		ImageLoader.getInstance().init(config);

		// Published only after the display size and image loader are ready, so static helpers
		// called from this point on see a configured app.
		appInstance = this;

		// A 10 MiB HTTP response cache under the app's cache directory, installed on API 14 and
		// above only. If install throws IOException, the error is logged and startup continues
		// without the cache.
		File httpCacheDir = new File(getCacheDir(), "http");
		long httpCacheSize = 10 * 1024 * 1024; // 10 MiB

		try {
			if (Build.VERSION.SDK_INT >= 14) {
				android.net.http.HttpResponseCache.install(httpCacheDir,
						httpCacheSize);
			}
		} catch (IOException e) {
			Log.e(getClass().getName(), "could not set up cache for http");
		}

		// When enabled, the previously installed default handler is passed into
		// SytanorExceptionHandler before it replaces the default. This branch is skipped while
		// DEBUG is false.
		if (REPORT_CRASH_LOG) {
			Thread.UncaughtExceptionHandler dueh = Thread
					.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new SytanorExceptionHandler(dueh,
							this));
		}

		// Runs on every process start, after appInstance is set.
		TvScheduleAlarmService.start(this);

		// Last step of startup; it sets hasSupportedFacebookAppVersion, which starts out true.
		checkIfFacebookAppInstalledAndHasSupportedVersion();

	}

	/**
	 * Android does not call onTerminate on production devices, so this release of the ORM helper
	 * happens only in emulated processes. After it runs, getOrmLiteHelper returns null.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();

		ormLiteHelper = null;
		OpenHelperManager.releaseHelper();
	}

	/**
	 * Passes null for charsToDelete. deleteAny returns its input unchanged when that argument has
	 * no length, so every piece is kept as split.
	 */
	public static String[] delimitedListToStringArray(String str, String delimiter) {
		return delimitedListToStringArray(str, delimiter, null);
	}

	/**
	 * A null str gives an empty array, and a null delimiter returns str as the only element. An
	 * empty delimiter splits into single characters, so "abc" becomes ["a","b","c"]. Any other
	 * delimiter splits on every occurrence and keeps empty pieces: "a,,b" becomes ["a","","b"] and
	 * "a,b," becomes ["a","b",""].
	 */
	public static String[] delimitedListToStringArray(String str, String delimiter,
			String charsToDelete) {

		if (str == null) {
			return new String[0];
		}
		if (delimiter == null) {
			return new String[] { str };
		}

		List<String> result = new ArrayList<String>();
		if ("".equals(delimiter)) {
			for (int i = 0; i < str.length(); i++) {
				result.add(deleteAny(str.substring(i, i + 1), charsToDelete));
			}
		} else {
			int pos = 0;
			int delPos;
			// indexOf searches from pos, and pos then jumps past the whole delimiter, so
			// multi-character delimiters work. For example, "a::b" split on "::" gives ["a","b"].
			while ((delPos = str.indexOf(delimiter, pos)) != -1) {
				result.add(deleteAny(str.substring(pos, delPos), charsToDelete));
				pos = delPos + delimiter.length();
			}
			// Empty input with a non-empty delimiter yields an empty array rather than one empty
			// string, because the loop finds nothing and this length check fails.
			if (str.length() > 0 && pos <= str.length()) {
				// Add rest of String, but not in case of empty input.
				result.add(deleteAny(str.substring(pos), charsToDelete));
			}
		}
		return toStringArray(result);
	}

	/**
	 * Pieces are not trimmed: "a, b" yields ["a"," b"]. Null input yields an empty array.
	 */
	public static String[] commaDelimitedListToStringArray(String str) {
		return delimitedListToStringArray(str, ",");
	}

	/**
	 * Drops every character of inString that appears anywhere in charsToDelete, so
	 * deleteAny("a-b_c", "-_") returns "abc". A null or empty inString, or a null or empty
	 * charsToDelete, returns inString unchanged, including null.
	 */
	public static String deleteAny(String inString, String charsToDelete) {
		if (!hasLength(inString) || !hasLength(charsToDelete)) {
			return inString;
		}

		StringBuffer out = new StringBuffer();
		for (int i = 0; i < inString.length(); i++) {
			char c = inString.charAt(i);
			if (charsToDelete.indexOf(c) == -1) {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static boolean hasLength(CharSequence str) {
		return (str != null && str.length() > 0);
	}

	/**
	 * A null collection returns null rather than an empty array. The array is sized to the
	 * collection so toArray fills it in place.
	 */
	public static String[] toStringArray(Collection<String> collection) {
		return (String[]) (collection == null ? null : collection
				.toArray(new String[collection.size()]));
	}

	/**
	 * Reads the flag derived from DEBUG when the class was initialized.
	 */
	public static boolean showExceptionMessages() {
		return SHOW_EXCEPTION_MESSAGES;
	}

	/**
	 * Keeps only the screen-size bits of the configuration, so both LARGE and XLARGE count as
	 * tablets while SMALL and NORMAL do not. This needs getApp to be non-null, which means
	 * onCreate must have run.
	 */
	public static boolean isTablet() {
		final int screenLayout = Sytanor.getApp().getResources().getConfiguration().screenLayout;
		return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Also returns true while a connection is still being set up, so callers may see true before
	 * traffic can actually flow. Returns false when there is no active network.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) Sytanor.getApp().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the active network's type name with the string "WIFI" and does not check whether it
	 * is connected. Returns false when there is no active network.
	 */
	public static boolean isWIFI() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getApp()
				.getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null && "WIFI".equals(activeNetInfo.getTypeName());
	}

	/**
	 * Works only after onCreate has run, because getApp is null before then. The value is null
	 * after onTerminate.
	 */
	public static FwOrmLiteHelper getOrmLiteHelper() {
		return getApp().ormLiteHelper;
	}

	/**
	 * Reads the installed Facebook package's versionName and lets StringUtil compare it with
	 * FACEBOOK_APP_MIN_VERSION. If the package is not installed, NameNotFoundException is ignored
	 * and the flag keeps its value. If the version string is in an unexpected format, the
	 * exception is wrapped and sent to Crittercism as a handled exception, and the flag is
	 * likewise left as it was.
	 */
	public void checkIfFacebookAppInstalledAndHasSupportedVersion() {
		PackageManager packageManager = getPackageManager();
		String facebookAppVersion = null;

		try {
			facebookAppVersion = packageManager.getPackageInfo(
					FACEBOOK_ANDROID_APP_NAME, 0).versionName;

			hasSupportedFacebookAppVersion = StringUtil.checkIfFacebookAppInstalledAndHasSupportedVersion(
					FACEBOOK_APP_MIN_VERSION, facebookAppVersion);
		} catch (PackageManager.NameNotFoundException e) {
		} catch (FacebookVersionStringException ex) {
			Crittercism
					.logHandledException(new RuntimeException(
							"Facebook app has changed it's version codes, please fix conversion",
							ex));
		}
	}
}
