package com.sytanor.android.common;

/**
 * Interface for simple operations, that perform something and "disappear" through killing.
 */
public interface Killable {
	/**
	 * This method has to "reset" the object in some way
	 * so that it won't work anymore. Has to be thread-safe.
	 */ 
	public void kill();
}
