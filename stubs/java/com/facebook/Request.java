// Stand-in for the Facebook Android SDK 3.x class Request (sign-in service, not rebuilt).
// Only the /me request; it answers with the profile set by Session.setTestAccount.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {

	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	/**
	 * Without a network the requested fields are not used: the whole test profile is handed out.
	 */
	public void setParameters(Bundle parameters) {
	}

	/**
	 * Calls back on the main looper with the test profile, or with a null user and a Response
	 * carrying an error when no profile is set. SDK 3.x returns a RequestAsyncTask; no caller
	 * uses it.
	 */
	public void executeAsync() {
		Session.postToMainLooper(new Runnable() {
			@Override
			public void run() {
				GraphUser user = Session.getTestUser();
				if (user != null) {
					callback.onCompleted(user, new Response(null));
				} else {
					callback.onCompleted(null,
						new Response(new FacebookRequestError("No Facebook profile available")));
				}
			}
		});
	}
}
