/*
 * Computes one value in the background and reports its progress to an optional Callback on the UI
 * thread: onLoadStart before the work, onLoaded with the value afterwards, and onLoadCancel when
 * the task is cancelled. Subclasses supply doInBackground. clearCallbackOnly detaches the
 * listener, and the task then finishes without notifying anyone.
 */
package com.sytanor.android.userlocation;

import android.os.AsyncTask;

/**
 * AsyncTasks, which result is a simple object instantiation.
 */
public abstract class AsyncInstantiation<V> extends AsyncTask<Void, Void, V> implements AsyncCallbackRegistration {

	Callback<V> callback;

	public AsyncInstantiation(Callback<V> callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (callback != null)
			callback.onLoadStart();
	}

	@Override
	protected void onPostExecute(V value) {
		if (callback != null)
			callback.onLoaded(value, true);
	}

	@Override
	protected void onCancelled() {
		if (callback != null)
			callback.onLoadCancel();
	}

	public interface Callback<V> {

		public void onLoadStart();

		public void onLoaded(V value, boolean success);

		public void onLoadCancel();

	};

	@Override
	public void clearCallbackOnly() {
		callback = null;
	};


}
