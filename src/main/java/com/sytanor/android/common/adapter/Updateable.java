package com.sytanor.android.common.adapter;

/**
 * Holder of the single data object an adapter displays.
 */
public interface Updateable<T> {

	/**
	 * Response items which need to be displayed.
	 */
	void swapData(T newData);

	/**
	 * Returns object, which was pass to swapData(). In case of not passing any response yet, should return null.
	 */
	T getData();
}
