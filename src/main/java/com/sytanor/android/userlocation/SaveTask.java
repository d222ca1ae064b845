/*
 * Base for background saves that take the manager as their parameter. Each new task cancels the
 * previously recorded task if it is still running, then records itself in the static lastSave. The
 * field is cleared when a task completes. A cancelled task clears it only if it still holds it, so
 * a newer task that replaced it stays recorded.
 */
package com.sytanor.android.userlocation;

import android.os.AsyncTask;

abstract class SaveTask extends AsyncTask<UserLocationManager, Void, Boolean> {
	
	static SaveTask lastSave;

	public static void cancelIfAny() {
		cancelIfAny(true);
	}
	
	public static void cancelIfAny(boolean mayInterruptIfRunning) {
		if (lastSave != null) {
			if (!lastSave.isCancelled() && lastSave.getStatus() == Status.RUNNING) {
				lastSave.cancel(mayInterruptIfRunning);
			}
			lastSave = null;
		}
	}
	
	protected void onPreExecute() {
		cancelIfAny();
		lastSave = this;
	};
	
	protected void onPostExecute(Boolean result) {
		lastSave = null;
	};
	
	protected void onCancelled() {
		if (lastSave == this) {
			lastSave = null;
		}
	};
	
}
