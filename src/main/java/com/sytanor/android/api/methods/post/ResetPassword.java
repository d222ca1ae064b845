/*
 * Asks the server to reset the password for an email address. The response body is empty on
 * success; otherwise it holds an error code, optionally followed by a message, which are stored
 * for the getters.
 */
package com.sytanor.android.api.methods.post;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.util.StringUtil;

public class ResetPassword extends ApiMethodCall<Void> {

	private static final String METHOD_NAME = "resetPassword";

	public static final String ERR_EMAIL_NON_EXISTENT = "emailNonExistent";
	public static final String ERR_EMAIL_INVALID = "emailInvalid";
	public static final String ERR_RETRY_TOO_EARLY = "retryTooEarly";
	public static final String ERR_OFTEN_REQUESTS = "tooOftenRequests";

	private String errorCode;
	private String errorMessage;

	public ResetPassword(String email, ApiMethodCallback... errorReceivers) {
		super(METHOD_NAME, errorReceivers);
		setArguments(email);
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		// Any body without text counts as success and leaves errorCode and errorMessage unset.
		if (!StringUtil.hasText(response))
			return STATUS_SUCCESS_ACTION_EXECUTED;

		// response has the form "<errorCode> <errorMessage>"
		String msg = response.trim();
		// Splits at the first space, for example "emailInvalid Bad address" gives code
		// "emailInvalid" and message "Bad address", while "retryTooEarly" alone gives that code
		// and an empty message.
		int idx = msg.indexOf((int) ' ');
		this.errorCode = idx < 0 ? msg : msg.substring(0, idx);
		this.errorMessage = idx < 0 ? "" : msg.substring(idx + 1);

		return STATUS_FAILURE_ACTION_ERROR;
	}

	/**
	 * Returns null until a failing response has been parsed; compare it with the ERR_ constants.
	 */
	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
