/*
 * Lets a component expose its ApiServiceConnection and report whether it currently has one.
 */
package com.sytanor.android.api.connection;

public interface ApiServiceConnectionClient {

	public abstract ApiServiceConnection getApiServiceConnection();
	public abstract boolean hasApiServiceConnection();
}
