/*
 * Lets a caller detach the callback of an async task, or cancel the task itself.
 */
package com.sytanor.android.userlocation;

public interface AsyncCallbackRegistration {
	
	public abstract void clearCallbackOnly();
	
	public abstract boolean cancel(boolean interrupt);

}
