/*
 * Unchecked exception that keeps the server error code from a failed account connection.
 * isInvalidAccessToken tells whether that code is the invalid Google token code.
 */
package com.sytanor.android.api.exception;

public class AccountConnectException extends RuntimeException {

	private static final long serialVersionUID = 3609787792606076546L;

	private String ERR_CODE_INVALID_GOOGLE_TOKEN = "errorInvalidGoogleToken";
	private String errorCode;

	public AccountConnectException(String errorCode) {
		super("AccountConnectException, errorCode: " + errorCode);
		this.errorCode = errorCode;
	}

	public boolean isInvalidAccessToken() {
		// Calling equals on the constant makes a null errorCode give false.
		return ERR_CODE_INVALID_GOOGLE_TOKEN.equals(errorCode);
	}
}
