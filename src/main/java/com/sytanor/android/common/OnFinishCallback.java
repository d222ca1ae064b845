/*
 * Callback handed a single result parameter when work finishes.
 */
package com.sytanor.android.common;

public interface OnFinishCallback<T>{
	void onFinish(T param);
}
