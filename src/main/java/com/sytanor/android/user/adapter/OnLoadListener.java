/*
 * Receives the loaded item count after each database page is handled.
 */
package com.sytanor.android.user.adapter;

public interface OnLoadListener {
	public void onLoad(int count);
}
