package com.sytanor.android.common;

/**
 * Simple callback interface. 
 */
public interface SimpleCallback {
	/**
	 * Takes no arguments and returns nothing, just signals an event.
	 */
	void call();
}
