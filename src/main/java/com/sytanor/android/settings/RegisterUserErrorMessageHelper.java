/*
 * Turns server error keys from a Bundle into string resource ids for each registration form field.
 * The static block registers every key under its field in order, storing the message beside it.
 * getErrorForField walks that field's keys in registration order and returns the message of the
 * first key found in the Bundle, or 0 when none is found.
 */
package com.sytanor.android.settings;

import android.os.Bundle;

import com.sytanor.android.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RegisterUserErrorMessageHelper {

	public enum FormField{
		GLOBAL, EMAIL, PASSWORD, NICK, NAME, SURNAME, BIRTHDATE
	}
	
	/**
	 * Error key to message id; keys registered under both GLOBAL and EMAIL are put twice with the
	 * same id.
	 */
	private static final Map<String,Integer> ERROR_MSGS = new HashMap<String, Integer>();
	/**
	 * Ordered error keys for each field; the order decides which message wins when several keys
	 * are present.
	 */
	private static final Map<FormField, List<String>> FIELD_ERRORS = new HashMap<RegisterUserErrorMessageHelper.FormField, List<String>>();
	
	static {
		//global messages
		putString(FormField.GLOBAL, "errorEmailTooOftenDomain", R.string.register_errorEmailTooOftenDomain);
		putString(FormField.GLOBAL, "errorEmailTooOftenIp", R.string.register_errorEmailTooOftenIp);

		putString(FormField.GLOBAL, "errorEmailRegisteredFB", R.string.register_errorEmailRegisteredFB);
		
		//fields messages
		putString(FormField.EMAIL, "errorEmailTooOftenDomain", R.string.register_errorEmailTooOftenDomain);
		putString(FormField.EMAIL, "errorEmailTooOftenIp", R.string.register_errorEmailTooOftenIp);
		putString(FormField.EMAIL, "errorEmail", R.string.register_errorEmail);
		putString(FormField.EMAIL, "errorEmailNotAllowedDomain", R.string.register_errorEmailNotAllowedDomain);
		putString(FormField.EMAIL, "errorEmailRegistered", R.string.register_errorEmailRegistered);

		
		putString(FormField.PASSWORD, "errorPasswordTooShort", R.string.register_errorPasswordTooShort);
		
		putString(FormField.NICK, "errorNickEmpty", R.string.register_errorNickEmpty);
		putString(FormField.NICK, "errorNick", R.string.register_errorNickInvalid);
		putString(FormField.NICK, "errorNickTaken", R.string.register_errorNickTaken);
		putString(FormField.NICK, "errorNickTooLong", R.string.register_errorNickTooLong);
		putString(FormField.NICK, "errorNickTooShort", R.string.register_errorNickTooShort);
		
		putString(FormField.NAME, "errorName", R.string.register_errorName);
		putString(FormField.SURNAME, "errorLastname", R.string.register_errorLastname);

		putString(FormField.BIRTHDATE, "errorBirthDate", R.string.register_errorBirthDate);
		putString(FormField.BIRTHDATE, "errorBirthDateTooYoung", R.string.register_errorBirthDateTooYoung);

	}
	
	/**
	 * Creates a field's list on its first key, so every field registered in the static block has a
	 * non-empty list.
	 */
	private static void putString(FormField field, String key, int messageID) {
		List<String> keys = FIELD_ERRORS.get(field);
		if (keys == null) {
			keys = new LinkedList<String>();
			FIELD_ERRORS.put(field, keys);
		}
		keys.add(key);
		
		ERROR_MSGS.put(key, messageID);
	}
	
	/**
	 * Only key presence is checked, never the values. Example: NICK with both "errorNickTaken" and
	 * "errorNickTooLong" present returns register_errorNickTaken, because that key was registered
	 * first.
	 */
	public static int getErrorForField(FormField field,Bundle errors){
		 List<String> errorKeys = FIELD_ERRORS.get(field);
		 for (String errorKey : errorKeys) {
			if(errors.containsKey(errorKey)){
				return ERROR_MSGS.get(errorKey);
			}
		}
		 return 0;
	}
}
