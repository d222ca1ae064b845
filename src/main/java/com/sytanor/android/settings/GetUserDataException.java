/*
 * Unchecked exception that carries only a detail message, optionally with a wrapped cause, and
 * adds no fields.
 */
package com.sytanor.android.settings;

public class GetUserDataException extends RuntimeException {

	private static final long serialVersionUID = -313673193493879535L;

	public GetUserDataException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public GetUserDataException(String detailMessage) {
		super(detailMessage);
	}
}
