/*
 * One cancel operation, with a shared no-op instance for callers with nothing to cancel.
 */
package com.sytanor.android.common;

public interface Cancellable {

	public void cancel();

	public static final Cancellable CANCEL_NOTHING = new Cancellable() {
		public void cancel() {
		}
	};

}
