/*
 * Connects a Google account to the user with an access token and an optional email and password.
 * The response is first checked for an error array. If one is found, its message becomes an
 * AccountConnectException; otherwise the response is parsed into a new session tied to the account
 * name. JSON errors in either branch are reported through failureException.
 */
package com.sytanor.android.api.methods.post;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.exception.AccountConnectException;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class GoogleConnect extends ApiMethodCall<Void> {

    public static final String METHOD_NAME = "googleConnect";
    /**
     * Passed to session parsing only; it is not part of the API signature.
     */
    private String accountName;
    private String email;
    private String accessToken;
    private String passwd;

    public GoogleConnect(String accountName, String accessToken, String email, String passwd, ApiMethodCallback... apiMethodCallback) {
        super(METHOD_NAME, apiMethodCallback);
        this.accountName = accountName;
        this.accessToken = accessToken;
        this.email = email;
        this.passwd = passwd;
    }

	@Override
	protected void onInit() throws Exception {
	}
    
    @Override
	protected String createApiSignature() {
		// Same layout as FbConnect: an absent email or password becomes null, and every argument
		// is followed by a comma.
		return new StringBuffer(getMethodName())
    		.append(" [")
    		.append("\"").append(accessToken).append("\",")
    		.append(email == null ? "null," : new StringBuffer("\"").append(StringUtil.escapeQuoted(email)).append("\","))
    		.append(passwd == null ? "null," : new StringBuffer("\"").append(StringUtil.escapeQuoted(passwd)).append("\","))
    		.append("]")
    		.toString();
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			// A response containing "err" whose first element is an array takes the error path. The
			// first string of the first nested array becomes the exception message, so [["msg"]]
			// gives "msg".
			if (responseContainsErrors(response)) {
				JSONArray firstErrorArray = new JSONArray(response).getJSONArray(0);
				failureException = new AccountConnectException(firstErrorArray.getString(0));
				return STATUS_FAILURE_ACTION_ERROR;
			}
			UserSession.parseLoginResponseAndSetUserSession(response, accountName);
			return STATUS_SUCCESS_ACTION_EXECUTED;
    	} catch (JSONException e) {
    		failureException = e;
    		return STATUS_FAILURE_ACTION_ERROR;
    	}
	}

	private boolean responseContainsErrors(String response) {
		// Quick substring test, so a body with no "err" anywhere is never parsed here.
		if (!response.contains("err")) {
			return false;
		}
		try {
			// Only a first element that is itself an array counts. A body that merely mentions
			// "err" inside a string returns false, and so does unparsable JSON, which then fails
			// in the normal parsing path instead.
			return new JSONArray(response).optJSONArray(0) != null;
		} catch (JSONException e) {
			return false;
		}
	}
}
