/*
 * Checked exception for a rejected registration. It carries a Bundle of errors, and its string
 * constants name the error codes that may appear.
 */
package com.sytanor.android.api.exception;

import android.os.Bundle;

public class RegisterUserException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Email errors: already registered (including the FB variant), malformed, domain not allowed,
	 * and the two too-frequent cases by IP and by domain.
	 */
	public static final String ERROR_EMAIL_REGISTERED = "errorEmailRegistered";
	public static final String ERROR_EMAIL_REGISTERED_FB = "errorEmailRegisteredFB";
	public static final String ERROR_EMAIL_INVALID = "errorEmail";
	public static final String ERROR_EMAIL_NOT_ALLWED_DOMAIN = "errorEmailNotAllowedDomain";
	public static final String ERROR_EMAIL_TOO_FREQUENT_IP = "errorEmailTooOftenIp";
	public static final String ERROR_EMAIL_TOO_FREQUENT_DOMAIN = "errorEmailTooOftenDomain";

	/**
	 * Third-party token errors; the Google value is the same code that AccountConnectException
	 * checks for.
	 */
	public static final String ERROR_FB_TOKEN_INVALID = "errorInvalidFbToken";
	public static final String ERROR_GOOGLE_TOKEN_INVALID = "errorInvalidGoogleToken";

	/**
	 * Nickname errors: too long, too short, empty, malformed, or already taken.
	 */
	public static final String ERROR_NICK_TOO_LONG = "errorNickTooLong";
	public static final String ERROR_NICK_TOO_SHORT = "errorNickTooShort";
	public static final String ERROR_NICK_EMPTY = "errorNickEmpty";
	public static final String ERROR_NICK_INVALID = "errorNick";
	public static final String ERROR_NICK_TAKEN = "errorNickTaken";

	public static final String ERROR_PASSWORD_TOO_SHORT = "errorPasswordTooShort";

	public static final String ERROR_BIRTHDATE = "errorBirthDate";
	public static final String ERROR_BIRTHDATE_TOO_YOUNG = "errorBirthDateTooYoung";

	public static final String ERROR_NAME_INVALID = "errorName";
	public static final String ERROR_LAST_NAME_INVALID = "errorLastname";

	/**
	 * Holds the same Bundle reference passed to the constructor, so later changes to that Bundle
	 * show here.
	 */
	public final Bundle errorFields;

	public RegisterUserException(Bundle errors) {
		super();
		errorFields = errors;
	}

}
