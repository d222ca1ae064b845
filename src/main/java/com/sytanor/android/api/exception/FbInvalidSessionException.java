/*
 * Checked exception with no message or data; its type alone signals the condition.
 */
package com.sytanor.android.api.exception;

public class FbInvalidSessionException extends Exception {
	private static final long serialVersionUID = 1L;
}
