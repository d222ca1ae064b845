/*
 * Unchecked exception that carries only a message and adds no fields.
 */
package com.sytanor.android.util;

public class FacebookVersionStringException extends RuntimeException {
	
	public FacebookVersionStringException(String message) {
		super(message);
	}
}
