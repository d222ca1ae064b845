/*
 * Registers a new account linked to a Google access token, or only validates the data when
 * validateOnly is set. createApiSignature writes the RegisterUserDataBundle fields, the token and
 * the flags into a fixed-order array. A literal "null" response means success. Any other body is
 * read as a JSON array of [field, message] pairs and gathered into a RegisterUserException.
 */
package com.sytanor.android.api.methods.post;

import android.os.Bundle;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.exception.RegisterUserException;
import com.sytanor.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class RegisterGoogleUser extends ApiMethodCall<Void>{

	public static final String METHOD_NAME = "registerGoogleUser";

	private final RegisterUser.RegisterUserDataBundle userData;
	private final String googleAccessToken;
	private final boolean validateOnly;

	public RegisterGoogleUser(RegisterUser.RegisterUserDataBundle userData, String googleAccessToken, boolean validateOnly, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.userData = userData;
		this.googleAccessToken = googleAccessToken;
		this.validateOnly = validateOnly;
	}

	@Override
	protected String createApiSignature() {
		// Fields are positional and must stay in this order. For example, email "a@b" with every
		// other string empty and all flags false gives: registerGoogleUser
		// ["a@b",null,0,null,null,null,null,0,0,0,0].
		StringBuffer buff = new StringBuffer(getMethodName()).append(" [");
		buff.append(signatureStringOrNull(userData.email)).append(",");
		buff.append(signatureStringOrNull(userData.nick)).append(",");
		// A null isMale is sent as 0, the same as false.
		buff.append((userData.isMale!=null && userData.isMale)?"1":"0").append(",");
		buff.append(signatureStringOrNull(userData.birthDate)).append(",");
		buff.append(signatureStringOrNull(userData.name)).append(",");
		buff.append(signatureStringOrNull(userData.lastName)).append(",");
		buff.append(signatureStringOrNull(googleAccessToken)).append(",");
		buff.append(validateOnly?"1":"0").append(",");
		buff.append(userData.agreedToSecondAgreement?"1":"0").append(",");
		buff.append(userData.agreedToThirdAgreement?"1":"0").append(",");
		buff.append(userData.agreedToMarketing?"1":"0").append("]");

		return buff.toString();
	}

	private String signatureStringOrNull(String value) {
		// Both null and an empty string become a bare null, so an empty value is never sent as "".
		return (value == null || value.equals("")) ? "null" : new StringBuffer("\"").append(StringUtil.escapeQuoted(value)).append("\"").toString();
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String jsonString) {
		if("null".equalsIgnoreCase(jsonString)) {
			return STATUS_SUCCESS_ACTION_EXECUTED;
		}

		try {

			JSONArray errorsList = new JSONArray(jsonString);
			int errorsNum = errorsList.length();
			// An empty error array sets no exception, yet the call still ends as a failure below.
			if(errorsNum>0) {
				Bundle errors = new Bundle();
				for(int i=0; i<errorsNum; i++) {
					JSONArray currError = errorsList.getJSONArray(i);
					// Entries are field name and message; a repeated field name keeps only its
					// last message in the Bundle.
					errors.putString(currError.getString(0), currError.getString(1));
				}

				failureException = new RegisterUserException(errors);
			}

		} catch (JSONException e) {
			failureException = e;
		}

		// Every body other than "null" ends here as a failure, whether it held errors, was empty
		// or failed to parse.
		return STATUS_FAILURE_ACTION_ERROR;
	}

}
