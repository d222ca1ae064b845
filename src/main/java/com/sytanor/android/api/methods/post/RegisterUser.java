/*
 * Registers a new account, or only validates the data when validationOnly is set. The request
 * signature is built from the RegisterUserDataBundle, including the password and captcha fields,
 * plus the validation flag and an optional access token. A literal "null" response means success.
 * Any other body is parsed as a list of [field, message] pairs, which are wrapped in a
 * RegisterUserException for the caller.
 */
package com.sytanor.android.api.methods.post;

import android.os.Bundle;
import android.text.TextUtils;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.exception.RegisterUserException;
import com.sytanor.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class RegisterUser extends ApiMethodCall<Void>{

	public static final String METHOD_NAME = "registerUser";

	private final RegisterUserDataBundle userData;
	private final boolean validationOnly;
	private final String accessToken;

	public RegisterUser(RegisterUserDataBundle userData, boolean validationOnly, String accessToken, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.userData = userData;
		this.validationOnly = validationOnly;
		this.accessToken = accessToken;
	}

	@Override
	protected String createApiSignature() {
		// Email and nick are always sent as quoted strings, even when empty. The other text fields
		// fall back to a bare null, so an empty form gives: registerUser
		// ["","",0,null,null,null,null,null,null,0,null,0,0,0].
		StringBuffer buff = new StringBuffer(getMethodName()).append(" [");
		buff.append(signatureStringOrEmpty(userData.email)).append(",");
		buff.append(signatureStringOrEmpty(userData.nick)).append(",");
		buff.append((userData.isMale!=null && userData.isMale)?"1":"0").append(",");
		buff.append(signatureStringOrNull(userData.birthDate)).append(",");
		buff.append(signatureStringOrNull(userData.name)).append(",");
		buff.append(signatureStringOrNull(userData.lastName)).append(",");
		buff.append(signatureStringOrNull(userData.passwd)).append(",");
		buff.append(signatureStringOrNull(userData.captchaId)).append(",");
		buff.append(signatureStringOrNull(userData.captchaChallenge)).append(",");
		buff.append(validationOnly?"1":"0").append(",");
		buff.append(signatureStringOrNull(accessToken)).append(",");
		buff.append(userData.agreedToSecondAgreement?"1":"0").append(",");
		buff.append(userData.agreedToThirdAgreement?"1":"0").append(",");
		buff.append(userData.agreedToMarketing?"1":"0").append("]");

		return buff.toString();
	}

	private static String signatureStringOrNull(String value) {
		// TextUtils.isEmpty treats null and "" alike; both become a bare null.
		return TextUtils.isEmpty(value)?"null":new StringBuffer("\"").append(StringUtil.escapeQuoted(value)).append("\"").toString();
	}

	private static String signatureStringOrEmpty(String value){
		// A null value becomes an empty quoted string, so null gives "" rather than null.
		return new StringBuffer("\"").append(value==null?"":StringUtil.escapeQuoted(value)).append("\"").toString();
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

			// For example, [["email","taken"]] gives a Bundle mapping email to taken; a repeated
			// field name keeps only its last message.
			JSONArray errorsList = new JSONArray(jsonString);
			int errorsNum = errorsList.length();
			// An empty array leaves failureException unset, but the result is still a failure.
			if(errorsNum>0) {
				Bundle errors = new Bundle();
				for(int i=0; i<errorsNum; i++) {
					JSONArray currError = errorsList.getJSONArray(i);
					errors.putString(currError.getString(0), currError.getString(1));
				}

				failureException = new RegisterUserException(errors);
			}

		} catch (JSONException e) {
			failureException = e;
		}

		// Every path except the literal "null" body returns a failure.
		return STATUS_FAILURE_ACTION_ERROR;
	}


	/**
	 * A plain mutable holder that RegisterGoogleUser also reads. isMale is a Boolean so it can be
	 * null, which both signatures send as 0. passwd and the captcha fields are sent only by
	 * RegisterUser.
	 */
	public static class RegisterUserDataBundle {

		public String email;
		public String nick;
		public Boolean isMale;
		public String birthDate;
		public String name;
		public String lastName;
		public String passwd;

		public String captchaId;
		public String captchaChallenge;
		
		public boolean agreedToSecondAgreement;
		public boolean agreedToThirdAgreement;
		public boolean agreedToMarketing;
	}
}
