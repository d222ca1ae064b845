/*
 * Callback handed a parameter together with the throwable of an error.
 */
package com.sytanor.android.common;

public interface OnErrorCallback<T, E extends Throwable>{
	void onError(T param, E throwable);
}
