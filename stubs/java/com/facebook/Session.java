// Stand-in for the Facebook Android SDK 3.x class Session (sign-in service, not rebuilt).
// No network and no login screen: opening succeeds only with a token set by setTestAccount.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Session {

	private static final String SAVE_KEY_STATE = "com.facebook.Session.state";
	private static final String SAVE_KEY_ACCESS_TOKEN = "com.facebook.Session.accessToken";
	private static final String SAVE_KEY_EXPIRATION_DATE = "com.facebook.Session.expirationDate";

	/** Lifetime given to a token handed out on open, like a long-lived Facebook token. */
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static Session activeSession;

	private static String testAccessToken;
	private static GraphUser testUser;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private Date expirationDate;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {

		/** The stand-in needs no context. */
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static final class OpenRequest {

		private StatusCallback callback;

		/** The stand-in shows no login screen, so the activity is not kept. */
		public OpenRequest(Activity activity) {
		}

		/** Nothing is granted by the stand-in, so the permissions are not kept. */
		public final OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public final OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private Session() {
	}

	/**
	 * Sets what opening a session hands out: the access token and the profile that newMeRequest
	 * returns. With a null token opening fails with CLOSED_LOGIN_FAILED; with a null user the
	 * /me request fails. Both start null, so by default no Facebook sign-in happens.
	 */
	public static void setTestAccount(String accessToken, GraphUser user) {
		testAccessToken = accessToken;
		testUser = user;
	}

	static GraphUser getTestUser() {
		return testUser;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Keeps the state, token and expiration date in the bundle. A null session saves nothing.
	 */
	public static final void saveSession(Session session, Bundle bundle) {
		if (session != null) {
			bundle.putString(SAVE_KEY_STATE, session.state.name());
			bundle.putString(SAVE_KEY_ACCESS_TOKEN, session.accessToken);
			if (session.expirationDate != null) {
				bundle.putLong(SAVE_KEY_EXPIRATION_DATE, session.expirationDate.getTime());
			}
		}
	}

	/**
	 * Returns the session kept by saveSession, with the callback added, or null when the bundle
	 * holds none. The caching strategy is not used.
	 */
	public static final Session restoreSession(Context context,
			TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(SAVE_KEY_STATE)) {
			return null;
		}
		Session session = new Session();
		session.state = SessionState.valueOf(bundle.getString(SAVE_KEY_STATE));
		session.accessToken = bundle.getString(SAVE_KEY_ACCESS_TOKEN);
		if (bundle.containsKey(SAVE_KEY_EXPIRATION_DATE)) {
			session.expirationDate = new Date(bundle.getLong(SAVE_KEY_EXPIRATION_DATE));
		}
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final SessionState getState() {
		return state;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Adds the request's callback, moves to OPENING, then, in a later main-looper turn, to OPENED
	 * with the test token (expiring in 60 days) or to CLOSED_LOGIN_FAILED without one. A session
	 * closed in between stays closed.
	 */
	public final void openForRead(OpenRequest openRequest) {
		if (openRequest.callback != null) {
			addCallback(openRequest.callback);
		}
		changeState(SessionState.OPENING);
		postToMainLooper(new Runnable() {
			@Override
			public void run() {
				if (state != SessionState.OPENING) {
					return;
				}
				if (testAccessToken != null) {
					accessToken = testAccessToken;
					expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
					changeState(SessionState.OPENED);
				} else {
					changeState(SessionState.CLOSED_LOGIN_FAILED);
				}
			}
		});
	}

	/**
	 * The stand-in starts no login activity, so no result belongs to it.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode,
			int resultCode, Intent data) {
		return false;
	}

	public final void closeAndClearTokenInformation() {
		accessToken = null;
		expirationDate = null;
		changeState(SessionState.CLOSED);
	}

	/** A callback already added is not added twice. */
	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/**
	 * Sets the state now and calls the callbacks registered now on the main looper, each with the
	 * new state and no exception.
	 */
	private void changeState(final SessionState newState) {
		state = newState;
		final List<StatusCallback> toCall;
		synchronized (callbacks) {
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		postToMainLooper(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : toCall) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	static void postToMainLooper(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
