/*
 * Sends the login request and, on success, turns the returned JSON array into a UserData. It
 * stores that user in UserSession together with two cookie values read from PersistentCookieStore,
 * then announces the login. The base ApiMethodCall asks createApiSignature for the request text
 * and passes the response body to parseSuccessResponse. The cached result is never valid, so every
 * call goes to the server. A literal "null" body or malformed JSON ends as an action error.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.PersistentCookieStore;
import com.sytanor.android.api.exception.ApiResponseRemoteException;
import com.sytanor.android.data.flat.Gender;
import com.sytanor.android.data.flat.UserData;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Login extends ApiMethodCall<Void> {

	public static final String METHOD_NAME = "login";

	public final String login;
	public final boolean rememberMe;
	private final String password;

	public Login(String login, String password, boolean rememberMe, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.login = login;
		this.password = password;
		this.rememberMe = rememberMe;
	}

	@Override
	protected String createApiSignature() {
		// The method name, a space, then an array of the escaped, quoted login and password and 1
		// or 0 for rememberMe. For example, login a, password b and rememberMe true give: login
		// ["a","b",1].
		return getMethodName() + " [\"" + StringUtil.escapeQuoted(login) + "\",\"" + StringUtil.escapeQuoted(password) + "\"," + (rememberMe ? 1 : 0) + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	public String getStatusInfo() {
		// When the server itself rejected the call, its own error message replaces the generic
		// status text.
		return failureException instanceof ApiResponseRemoteException
				? ((ApiResponseRemoteException)failureException).getErrMessage()
				: super.getStatusInfo();
	}

	@Override
	protected Intent getBroadcastIntent() {
		// Only the login and the remember-me flag go into the broadcast; the password is not
		// passed.
		return  prepareBroadcastIntent("com.sytanor.android.action.API_LOGIN", login, null, rememberMe);
	}

	@Override
	protected int parseSuccessResponse(String jsonString) {
		if("null".equalsIgnoreCase(jsonString)) {
			return STATUS_FAILURE_ACTION_ERROR;
		}

		try {
			// These two cookie values become the second and third arguments of setSession; the
			// last three session fields start as null, null and 0.
			final HashMap<String, String> cookies = PersistentCookieStore.getCookieValues(
					new String[]{"_artuser_sessionId", "_artuser_prm"});
			
			UserData user = parseLoginData(jsonString);
			UserSession.setSession(
					user,
					cookies.get("_artuser_sessionId"),
					cookies.get("_artuser_prm"),
					null,
					null,
					0L
					);

			// Listeners are notified only after setSession, so they can already read the new user
			// from UserSession.
			UserSession.broadcastSuccessfulLogin();

		} catch (JSONException e) {
			failureException = e;
			return STATUS_FAILURE_ACTION_ERROR;
		}

		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

    /**
     * Positional layout: 0 string, 1 avatar path, 2 and 5 nullable strings, 3 long, 4 gender, 6
     * flag where 1 means true, 7 and 8 tri-state values. For example, an avatar "/u/5.0.jpg" is
     * stored as "/u/5.2.jpg".
     */
    public static UserData parseLoginData(String jsonString) throws JSONException {
        JSONArray json = new JSONArray(jsonString);
        String avatarPath;
        if (!json.isNull(1)) {
            avatarPath = json.getString(1).replace(".0.jpg", ".2.jpg");
        } else {
            avatarPath = null;
        }
        // For both values, -1 becomes null, 1 becomes true and any other number becomes false.
        int personalizedAd = json.getInt(7);
        int marketing = json.getInt(8);
        return new UserData(
                            json.getLong(3),
                            json.getString(0),
                            avatarPath,
                            json.isNull(2) ? null : json.getString(2),
                            Gender.fromJsonArrayEntry(json, 4),
                            json.isNull(5)? null : json.getString(5),
                            json.getInt(6) == 1,
                            personalizedAd == -1 ? null : personalizedAd == 1,
                            marketing == -1 ? null : marketing == 1
        );
    }
}
