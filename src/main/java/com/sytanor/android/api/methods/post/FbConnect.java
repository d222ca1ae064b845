/*
 * Connects a Facebook access token to the user account, optionally together with an email and
 * password. The response is parsed into a new user session, which is then marked
 * Facebook-connected and saved asynchronously. A wall-reset broadcast is sent to this app's
 * package. JSON errors are reported through failureException instead of being thrown.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.StringUtil;

import org.json.JSONException;

public class FbConnect extends ApiMethodCall<Void> {
    public static final String METHOD_NAME = "fbConnect";

    private String accessToken;
    private long accessTokenExpires;
    private String passwd;
    private String email;

    public FbConnect(String accessToken, ApiMethodCallback... apiMethodCallback) {
        super(METHOD_NAME, apiMethodCallback);
        this.accessToken = accessToken;
    }

    public FbConnect(String email, String passwd, String accessToken, ApiMethodCallback... apiMethodCallback) {
        super(METHOD_NAME, apiMethodCallback);
        this.email = email;
        this.passwd = passwd;
        this.accessToken = accessToken;
    }

	@Override
	protected String createApiSignature() {
		// Email and password are escaped with StringUtil.escapeQuoted and quoted, and an absent
		// one becomes null. Every argument ends in a comma, so token t with no email or password
		// gives fbConnect ["t",null,null,].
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
			UserSession.parseLoginResponseAndSetUserSession(response, accessToken, accessTokenExpires);
			UserSession.getInstance().facebookConnected = true;
			UserSession.saveInstanceAsync();
			Intent intent = new Intent("com.sytanor.android.action.WALL_RESET");
			intent.addCategory("com.sytanor.android.category.WALL_RESET");
			// setPackage limits delivery of the wall reset to this app's own package.
			intent.setPackage("com.sytanor.android");
			service.sendBroadcast(intent);
			return STATUS_SUCCESS_ACTION_EXECUTED;
    	} catch (JSONException e) {
    		failureException = e;
    		return STATUS_FAILURE_ACTION_ERROR;
    	}	
	}
}
