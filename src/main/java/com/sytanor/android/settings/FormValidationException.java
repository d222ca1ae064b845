/*
 * Unchecked exception whose message names the tag of the invalid view.
 */
package com.sytanor.android.settings;

public class FormValidationException extends RuntimeException {
	private static final long serialVersionUID = 1862917588109867466L;
	public FormValidationException(String viewTag){
		super("View is invalid, viewTag: "+viewTag);
	}
}
