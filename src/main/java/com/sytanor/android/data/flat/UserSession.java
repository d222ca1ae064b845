/*
 * Keeps the app's login state and its popup and ad bookkeeping in one process-wide instance. That
 * instance is loaded lazily from the "userSession" file through DumpUtil and written back after
 * most changes. Static methods on the class lock read and change it. Login is judged by comparing
 * stored tokens with live cookies in PersistentCookieStore, and both login parsers build a
 * UserData from a JSON array and pass it to setSession. Instance setters lock the class before the
 * instance, the same order that isLoggedIn and saveInstance produce.
 */
package com.sytanor.android.data.flat;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.sytanor.android.Sytanor;
import com.sytanor.android.api.PersistentCookieStore;
import com.sytanor.android.common.KillableAsyncCallback;
import com.sytanor.android.util.StringUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;

public class UserSession implements Serializable {

	public static final long EMPTY_USER_ID = -2;
	public static final long NOT_LOGGED_USER_ID = -1;

	private static final String FILE_NAME = "userSession";
	private static final long serialVersionUID = 1L;

	private UserData user;
	private String session;
	private String rememberMe;
	private String google;
	public static final long SESSION_EXPIRATION_MS = 1000 * 60 * 15; // 15min
	/**
	 * Starting at Long.MAX_VALUE makes "now minus this" negative, so a session never touched by
	 * access() still counts as fresh. After access(), the 15-minute window runs from that call.
	 */
	private long lastSessionAccess = Long.MAX_VALUE;
	/**
	 * Ad key to value map as last given to setAds. Only keys present here get timestamps or
	 * capping.
	 */
	private Map<String, String> ads;
    private int introAdIntervalMinutes;
	/**
	 * Epoch milliseconds when each ad key was last stamped by setAdTimestamp. Both daily and
	 * per-interval capping read it.
	 */
	private Map<String, Long> adsTimestamp;
	/**
	 * Read only on load: a non-null value in a saved instance becomes facebookLogin = true and is
	 * then cleared.
	 */
	@Deprecated
	private String fbAccessToken;
	@Deprecated
	private long fbAccessExpires = 0;
	private boolean facebookLogin = false;
	public boolean facebookConnected = false;
	private long lastUpdateVersionPopupTimestamp = 0;
	/**
	 * Static, so it is not part of the serialized form.
	 */
	private static UserSession instance;
    private long lastRateAppPopupTimestamp;
    private static final long INTERVAL_ADBLOCK_POPUP = 30L * 24 * 60 * 60 * 1000; // 30 dni

	/**
	 * A negative value means the login popup is disabled. Each enableLastLoginPopupTimestamp call
	 * adds one, so starting from -2 it takes two calls to reach 0. Positive values hold the time
	 * the popup was last shown.
	 */
	private long lastLoginPopupTimestamp = EMPTY_USER_ID;
	private long lastAdblockPopupTimestamp;

	private UserSession() {
        // The rate-app interval counts from creation, so that popup is not due right after the
        // first launch.
        this.lastRateAppPopupTimestamp = Calendar.getInstance().getTimeInMillis();
		this.adsTimestamp = new HashMap<String, Long>();
		// With -1 stored, now minus 30 days is far above it, so the first adblock check passes.
		this.lastAdblockPopupTimestamp = NOT_LOGGED_USER_ID;
	}

	/**
	 * Warms the singleton off the calling thread, with no callback.
	 */
	public synchronized static void preloadInstance() {
		preloadInstance(null);
	}

	/**
	 * Returns at once. If the instance is not loaded, it loads on a background task and then calls
	 * onInstance on the UI thread, skipping a callback that reports itself dead. If already
	 * loaded, the callback runs synchronously on the caller's thread.
	 */
	private static void preloadInstance(final KillableAsyncCallback<UserSession> onInstance) {
		if (instance == null) {
			new AsyncTask<Void, Void, UserSession>() {
				protected UserSession doInBackground(Void... params) {
					return getInstance();
				}

				protected void onPostExecute(UserSession loadedInstance) {
					super.onPostExecute(loadedInstance);
					if (onInstance != null && !onInstance.isDead()) {
						onInstance.onFinish(loadedInstance);
					}
				};

			}.execute(new Void[] {});
		} else if (onInstance != null && !onInstance.isDead()) {
			onInstance.onFinish(instance);
		}
	}

	/**
	 * On the first call, reads the saved file on the calling thread, or creates a fresh instance
	 * if reading yields null. It then turns a leftover Facebook token into facebookLogin.
	 */
	public synchronized static UserSession getInstance() {
		if (instance == null) {
			UserSession si = DumpUtil.bootstrap(FILE_NAME);
			if (si == null) {
				si = new UserSession();
			}
			if (si.fbAccessToken != null) {
				si.facebookLogin = true;
				si.fbAccessToken = null;
			}
			instance = si;

		}
		return instance;
	}

	/**
	 * Does nothing until the instance is loaded; the write's result is ignored.
	 */
	public synchronized static void saveInstance() {
		if (instance != null) {
			DumpUtil.dump(FILE_NAME, instance);
		}
	}

	/**
	 * The background write still takes the class lock inside saveInstance.
	 */
	public static void saveInstanceAsync() {
		if (instance != null) {
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					saveInstance();
					return null;
				}
			}.execute(new Void[] {});
		}
	}

	/**
	 * Uses the field directly, so the instance must already be loaded; saves synchronously.
	 */
	public synchronized static void updateUserData(UserData ua) {
		instance.user = ua;
		saveInstance();
	}

	public synchronized static void setSession(UserData ua, String session,
			String rememberMe, String google, String fbAccessToken,
			long fbAccessExpires) {

		// Loads the instance so the assignments below have a target. Only whether the Facebook
		// token has text is kept, as facebookLogin.
		getInstance();
		// Label passed to Crittercism, cut to 32 characters; for example, userId 12345 with nick
		// "anna" gives "12345:anna".
		String userIdAndName=ua.userId+":"+ua.nick;
		if (userIdAndName.length() > 32) {
            userIdAndName = userIdAndName.substring(0, 32);
        }

		UserSession.instance.user = ua;
		UserSession.instance.session = session;
		UserSession.instance.rememberMe = rememberMe;
		UserSession.instance.google = google;
		UserSession.instance.facebookLogin = StringUtil
				.hasText(fbAccessToken);

		saveInstance();
		setCritercismUsername(userIdAndName);

    }
	
    /**
     * setPackage limits delivery of the login broadcast to that package.
     */
    public static void broadcastSuccessfulLogin() {
    	Intent intent = new Intent("com.sytanor.android.category.USER_LOGIN");
    	intent.addCategory("com.sytanor.android.category.USER_LOGIN");
    	intent.setPackage("com.sytanor.android");
		Sytanor.getApp().sendBroadcast(intent);
    }
	
	/**
	 * Runs only while an activity is current, posting to its UI thread; with no activity, the name
	 * is not updated. Any Throwable from the library is logged and swallowed.
	 */
	private static void setCritercismUsername(final String userIdAndName) {
		if (Sytanor.getApp().currentActivity != null) {
			Sytanor.getApp().currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						Crittercism.setUsername(userIdAndName);
					} catch (Throwable t) {
						Log.e("UserSession",
								"Błąd ustawiania nazwy użytkownika przez crittercism",
								t);
					}

				}
			});
		}
	}

	/**
	 * Clears every credential and expires both session cookies but keeps user. After this,
	 * getLastLoggedUser still returns the previous account while getLoggedUser returns null.
	 */
	public synchronized static void dropSession() {
		getInstance();

		UserSession.instance.session = null;
		UserSession.instance.rememberMe = null;
		UserSession.instance.google = null;
		UserSession.instance.fbAccessToken = null;
		UserSession.instance.facebookLogin = false;

		clearSessionCookies();
		saveInstance();
		setCritercismUsername("anonymous");
	}
	
    /**
     * Call after dropSession: this throws RuntimeException while any credential still makes
     * isLoggedIn true.
     */
    public static void broadcastSuccessfulLogout() {
    	if (isLoggedIn()) {
    		throw new RuntimeException("User Logged in!");
    	}
    	Intent intent = new Intent("com.sytanor.android.category.USER_LOGOUT");
    	intent.addCategory("com.sytanor.android.category.USER_LOGIN");
    	intent.setPackage("com.sytanor.android");
		Sytanor.getApp().sendBroadcast(intent);
    }

	/**
	 * An expiry 1 ms after the epoch makes isExpired true at any present time. Cookies that are
	 * not BasicClientCookie are left unchanged.
	 */
	private static void clearSessionCookies() {

		Cookie session = PersistentCookieStore
				.getCookie("_artuser_sessionId");
		if (session instanceof BasicClientCookie) {
			((BasicClientCookie) session).setValue(null);
			((BasicClientCookie) session).setExpiryDate(new Date(1));
		}

		session = PersistentCookieStore
				.getCookie("_artuser_prm");
		if (session instanceof BasicClientCookie) {
			((BasicClientCookie) session).setValue(null);
			((BasicClientCookie) session).setExpiryDate(new Date(1));
		}

	}

	/**
	 * True when any of four holds: a fresh, matching session cookie; a matching remember-me
	 * cookie; a Google account name; or the Facebook flag.
	 */
	public synchronized static boolean isLoggedIn() {
        UserSession us = getInstance();
		return (us.isValidSession() || us.isValidRememberMe()
				|| us.google != null || us.isLoginByFacebook());
	}

	/**
	 * Ignores credential state, unlike getLoggedUser; the instance must already be loaded.
	 */
	public synchronized static UserData getLastLoggedUser() {
        return instance.user;
    }

	public synchronized static UserData getLoggedUser() {
		return (isLoggedIn() ? instance.user : null);
	}

	/**
	 * Returns -1 when logged out, which isAnonymousUser recognizes.
	 */
	public synchronized static long getCurrentUserId() {
		UserData loggedUser = getLoggedUser();
		return loggedUser==null ? NOT_LOGGED_USER_ID : loggedUser.userId;
	}

	public static boolean isAnonymousUser(long userId) {
		return userId == NOT_LOGGED_USER_ID;
	}

	/**
	 * Cookie values are taken from the store before parsing. The array layout is 0 nick, 1 image
	 * path, 2 full name, 3 user id, 4 gender letter, 5 birthday text, 6 regulations flag (1 =
	 * accepted), then 7 and 8 consent flags where -1 gives null, 1 gives true and any other number
	 * gives false.
	 */
	public synchronized static void parseLoginResponseAndSetUserSession(String responseBody, String fbAccessToken,
			long fbAccessExpires) throws JSONException {

		Map<String, String> cookieValues = PersistentCookieStore.getCookieValues(
				new String[] {"_artuser_sessionId", "_artuser_prm"});
		JSONArray array = new JSONArray(responseBody);
		int i = 0;


		// In this Facebook variant only, ".0.jpg" in the image path becomes ".2.jpg".
		UserData userData = new UserData(
				array.getLong(i + 3),
				array.getString(i),
				array.isNull(i + 1) ? null : array.getString(i + 1).replace(
						".0.jpg", ".2.jpg"),
				array.isNull(i + 2) ? null : array.getString(i + 2),
				Gender.fromJsonArrayEntry(array, i + 4),
				(array.isNull(i + 5) ? null : array.getString(i + 5)),
				(array.getInt(i + 6)==1),
                (array.getInt(i + 7)==-1 ? null : (array.getInt(i + 7)==1)),
                (array.getInt(i + 8)==-1 ? null : (array.getInt(i + 8)==1)));

		setSession(userData,
				cookieValues.get("_artuser_sessionId"),
				cookieValues.get("_artuser_prm"), null,
				fbAccessToken, fbAccessExpires);

	}


	/**
	 * Same array layout as the Facebook variant, but the image path is kept as sent and the Google
	 * account name becomes the stored credential, with no Facebook token.
	 */
	public synchronized static void parseLoginResponseAndSetUserSession(String responseBody,String googleAccountName) throws JSONException{

		Map<String, String> cookieValues = PersistentCookieStore.getCookieValues(
				new String[] {"_artuser_sessionId",
				"_artuser_prm"});
		JSONArray array = new JSONArray(responseBody);
		int i = 0;


		UserData userData = new UserData(
				array.getLong(i + 3),
				array.getString(i),
				array.isNull(i + 1) ? null : array.getString(i + 1),
				array.isNull(i + 2) ? null : array.getString(i + 2),
				Gender.fromJsonArrayEntry(array, i + 4),
				(array.isNull(i + 5) ? null : array.getString(i + 5)),
				(array.getInt(i + 6)==1),
				(array.getInt(i + 7)==-1 ? null : (array.getInt(i + 7)==1)),
				(array.getInt(i + 8)==-1 ? null : (array.getInt(i + 8)==1)));

		setSession(userData,
				cookieValues.get("_artuser_sessionId"),
				cookieValues.get("_artuser_prm"),
				googleAccountName, null, 0);

	}



	public synchronized static String getGoogle() {
		return getInstance().google;
	}

	/**
	 * Reads the singleton's flag rather than this object's.
	 */
	public boolean isLoginByFacebook() {
		return getInstance().facebookLogin;
	}

	/**
	 * Syncs with the cookie store without saving. It adopts a changed remember-me value, and
	 * restarts the session window only while the session cookie is unexpired and matches.
	 */
	public synchronized static void access() throws Exception {

		UserSession us = getInstance();
		if (us.rememberMe != null) {
			Cookie cookie = PersistentCookieStore
					.getCookie("_artuser_prm");
			if (cookie != null && !us.rememberMe.equals(cookie.getValue())) {
				us.rememberMe = cookie.getValue();
			}
		}
		if (us.session != null) {
			Cookie cookie = PersistentCookieStore
					.getCookie("_artuser_sessionId");
			if (cookie != null && !cookie.isExpired(new Date())
					&& us.session.equals(cookie.getValue())) {
				us.lastSessionAccess = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Invalid when the cookie is missing, expired or holds another value. Otherwise valid if
	 * lastSessionAccess is 0 or within 15 minutes: a last access 10 minutes ago gives 600000 ≤
	 * 900000 and is valid, while 16 minutes ago is not.
	 */
	public synchronized boolean isValidSession() {
		if (session != null) {
			Cookie cookie = PersistentCookieStore
					.getCookie("_artuser_sessionId");
			if (cookie == null || cookie.isExpired(new Date())
					|| !session.equals(cookie.getValue())) {
				return false;
			}
			long diff = System.currentTimeMillis() - lastSessionAccess;
			if (lastSessionAccess == 0 || diff <= SESSION_EXPIRATION_MS) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Same cookie match as isValidSession, but with no time window.
	 */
	public synchronized boolean isValidRememberMe() {
		if (rememberMe != null) {
			Cookie cookie = PersistentCookieStore
					.getCookie("_artuser_prm");
			if (cookie == null || cookie.isExpired(new Date())
					|| !rememberMe.equals(cookie.getValue())) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns a copy, or null if ads were never set.
	 */
	public synchronized Map<String, String> getAds() {
		return ads == null ? null : new HashMap<String, String>(ads);
	}

	/**
	 * Only ads known from setAds are stamped; unknown keys are ignored and nothing is saved.
	 */
	public void setAdTimestamp(String ad) {
		synchronized (UserSession.class) {
			synchronized (this) {
				if (ads != null && ads.containsKey(ad)) {
					if (this.adsTimestamp == null) {
						this.adsTimestamp = new HashMap<String, Long>();
					}
					adsTimestamp.put(ad, Calendar.getInstance().getTimeInMillis());
					saveInstance();
				}
			}
		}
	}

	/**
	 * Replaces the map and saves in the background only on change: the first non-null map, a
	 * different size, or a key whose value is new or different. A null argument is ignored, so ads
	 * cannot be cleared here.
	 */
	public synchronized void setAds(Map<String, String> ads) {
		if ((this.ads==null && ads!=null) || (this.ads!=null && ads!=null && this.ads.size()!=ads.size())) {
			this.ads = ads ;
			saveInstanceAsync();
		}
		else if(this.ads!=null && ads!=null){
			for(String key:ads.keySet()){
				String value=ads.get(key);
				String oldValue=this.ads.get(key);
				if(oldValue==null||!oldValue.equals(value)){
					this.ads = ads ;
					saveInstanceAsync();
					break;
				}
			}
		}
	}

    public void setIntroAdIntervalMinutes(int minute){
        synchronized (UserSession.class) {
            synchronized (this) {
                introAdIntervalMinutes=minute;
                saveInstance();
            }
        }
    }

	public String getSession() {
		return session;
	}

	public static boolean isToday(Calendar cal) {
		return isSameDay(cal, Calendar.getInstance());
	}

	/**
	 * Compares year, month and day of month, each in its own Calendar's time zone; time of day is
	 * ignored.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1
				.get(Calendar.DATE) == cal2.get(Calendar.DATE));
	}

	/**
	 * True unless the ad is known and was stamped on today's date; an unknown or never-stamped ad
	 * is always due.
	 */
	public synchronized boolean isAdLastTimestampBeforeToday(String ad) {
		if (ads != null && ads.containsKey(ad)) {
			Long cappingTimestamp = null;
			if (adsTimestamp != null) {
				cappingTimestamp = adsTimestamp.get(ad);
			}
			if (cappingTimestamp != null) {
				Calendar capping = Calendar.getInstance();
				capping.setTimeInMillis(cappingTimestamp);
				boolean today = isToday(capping);
				return !today;
			}
		}
		return true;
	}
	
	public synchronized boolean isAdRetryTimeElapsed(String adKey) {
        return isAdRetryTimeElapsed(adKey,introAdIntervalMinutes);
	}

    /**
     * An interval of zero or less, an unknown ad or a missing stamp counts as elapsed. For
     * example, interval 5 gives 300000 ms, so a 4-minute-old stamp returns false and a
     * 6-minute-old one returns true.
     */
    public synchronized boolean isAdRetryTimeElapsed(String adKey,int minuteInterval){
        boolean result = true;
        if (minuteInterval>0 && ads != null && ads.containsKey(adKey)) {

            if (adsTimestamp != null && adsTimestamp.get(adKey) != null) {
                Long cappingTimeStamp = adsTimestamp.get(adKey);
                if (System.currentTimeMillis() - cappingTimeStamp <= minuteInterval * 60 * 1000) {
                    result = false;
                }
            }

        }
        return result;
    }

	public void setLastUpdateVersionPopupTimestamp() {
		// Locks the class first and then this, the same order isLoggedIn and saveInstance use.
		synchronized (UserSession.class) {
			synchronized (this) {
				lastUpdateVersionPopupTimestamp = Calendar.getInstance()
						.getTimeInMillis();
				saveInstance();
			}
		}
	}

	/**
	 * The timestamp starts at 0, so before the first popup any day count has passed. Days are
	 * added by calendar date: a stamp on the 1st plus 3 days is passed from the 4th at the same
	 * time of day.
	 */
	public boolean hasPassedSinceLastUpdateVersionPopup(int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastUpdateVersionPopupTimestamp);
		cal.add(Calendar.DATE, days);
		Calendar now = Calendar.getInstance();
		return cal.before(now);
	}

    public boolean hasPassedSinceLastRateAppPopup(int days) {
        // -1 keeps this false until setLastRateAppPopupTimestamp runs again.
        if (lastRateAppPopupTimestamp==-1) return false;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastRateAppPopupTimestamp);
        cal.add(Calendar.DATE, days);
        Calendar now = Calendar.getInstance();
        return cal.before(now);
    }

    public void setLastRateAppPopupTimestamp() {
        synchronized (UserSession.class) {
            synchronized (this) {
                lastRateAppPopupTimestamp = Calendar.getInstance().getTimeInMillis();
                saveInstance();
            }
        }
    }

    public void disableRateAppPopupTimestamp() {
        synchronized (UserSession.class) {
            synchronized (this) {
                lastRateAppPopupTimestamp=-1;
                saveInstance();
            }
        }
    }

	public void setLastLoginPopupTimestamp() {
		synchronized (UserSession.class) {
			synchronized (this) {
				lastLoginPopupTimestamp = Calendar.getInstance().getTimeInMillis();
				saveInstance();
			}
		}
	}

	/**
	 * Moves a disabled value one step toward 0 and saves; at 0 or above it does nothing.
	 */
	public void enableLastLoginPopupTimestamp() {
		synchronized (UserSession.class) {
			synchronized (this) {
				if (lastLoginPopupTimestamp < 0) {
					++lastLoginPopupTimestamp;
					saveInstance();
				}
			}
		}
	}

	public long getLastLogin() {
		return lastLoginPopupTimestamp;
	}

	public boolean isLastLoginPopupDisabled() {
		return lastLoginPopupTimestamp < 0;
	}

	public boolean hasPassedSinceLastLoginPopup(int days){
		// False while disabled. At exactly 0 the stamp is the epoch, so any day count has passed.
		if (lastLoginPopupTimestamp < 0) {return false;}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastLoginPopupTimestamp);
		cal.add(Calendar.DATE, days);
		Calendar now = Calendar.getInstance();
		return cal.before(now);
	}

	public boolean isLastLoginPopupJustEnabled() {
		// 0 marks the state right after enabling, before any popup time is recorded.
		return lastLoginPopupTimestamp == 0;
	}

	public boolean shouldShowAdblockPopup() {
		// Due once the last popup is more than 30 days old; with a stamp 31 days ago, now minus 30
		// days is one day past it.
		return System.currentTimeMillis() - INTERVAL_ADBLOCK_POPUP > lastAdblockPopupTimestamp;
	}

	/**
	 * Takes no lock itself; the save takes the class lock.
	 */
	public void updateAdblockPopupTimestamp() {
		lastAdblockPopupTimestamp = System.currentTimeMillis();
		saveInstance();
	}
}
