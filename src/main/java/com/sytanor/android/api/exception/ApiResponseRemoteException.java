/*
 * Checked exception for an error response at the API level. It keeps the numeric code and the text
 * both in the message and as separate fields.
 */
package com.sytanor.android.api.exception;

public class ApiResponseRemoteException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Known codes fall in bands: 1 and 2 for version and id, 10 to 13 for signature, method and
	 * arguments, and 20 for format.
	 */
	public static final int INVALID_API_VERSION = 1;
	public static final int INVALID_API_ID = 2;
	public static final int INVALID_SIGNATURE = 10;
	public static final int METHOD_DOES_NOT_EXIST = 11;
	public static final int INVALID_ARGUMENTS_COUNT = 12;
	public static final int INVALID_ARGUMENT_TYPE = 13;
	public static final int INVALID_FORMAT = 20;

	int errorCode;
	String errMessage;

	public ApiResponseRemoteException(int errorCode, String errMessage) {
		// Example: code 12 with text "bad" gives the message "Error No.:12. bad".
		super("Error No.:" + errorCode + ". " + errMessage);
		this.errorCode = errorCode;
		this.errMessage = errMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrMessage() {
		return errMessage;
	}

}
