/*
 * Extends a loading list wrapper so that one load step runs a batch of API calls and then a
 * database query. addCallback attaches one group callback to the given calls, and when every call
 * succeeds the supplied DbQueryThread runs on its own thread. The thread posts its result back to
 * the UI thread, where afterQuery decides whether the load counts as a success. cancelLoad kills
 * the pending callback and interrupts the query thread. Failures go through a retry dialog whose
 * positive button calls loadMore again.
 */
package com.sytanor.android.common.adapter;

import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiMethodGroupCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteHelperAction;
import com.sytanor.android.data.OrmLiteTemplate;

import java.sql.SQLException;

public abstract class ApiLoadingListWrapper<T extends ListAdapter> extends
		LoadingListWrapper<T> {

	protected ApiClientActivity activity;
	/**
	 * Group callback for the current API batch; null once it has returned or been cancelled.
	 */
	ApiMethodCallback callback;
	/**
	 * The only query thread whose result is still wanted; returnToUi discards results posted by
	 * any other thread.
	 */
	Thread dbThread;
	boolean shouldShowErrorDialog = true;
	
	public ApiLoadingListWrapper(ApiClientActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
		activity = null;
		callback = null;
		dbThread = null;
	}
	
	@Override
	public void cancelLoad() {
		// onLoadCancelled fires only if an API batch or a query was actually pending, so a
		// repeated call does not report cancellation twice.
		boolean wasRunning = false;
		
		if (callback != null) {
			callback.kill();
			callback = null;
			wasRunning = true;
		}
		if (dbThread != null) {
			dbThread.interrupt();
			dbThread = null;
			wasRunning = true;
		}
		
		if (wasRunning) {
			onLoadCancelled();
		}
	}
	
	public void setShouldShowErrorDialog(boolean value) {
		this.shouldShowErrorDialog = value;
	}
	
	
	/**
	 * With the dialog enabled and an activity attached, positive retries through loadMore.
	 * Negative logs the failed calls' status and falls back to the base handler with the generic
	 * error text. Otherwise it logs and falls back at once, or only logs if the wrapper was
	 * disposed.
	 */
	protected void onLoadError(final ApiMethodCall<?>...failureMethods) {
		if (shouldShowErrorDialog && activity != null) { 
			activity.showRetryLoadDialog(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						loadMore();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Log.e(getClass().getName(), "Loading error: " +ApiMethodGroupCallback.getStatusInfo(failureMethods));
						// ApiLoadingListWrapper.super is needed because plain super inside the
						// anonymous listener would name the listener's own superclass.
						ApiLoadingListWrapper.super.onLoadError(null, activity.getString(com.sytanor.android.R.string.dialog_error));
						dialog.dismiss();
						break;
					}
				}
			}, failureMethods);
		} else {
			Log.e(getClass().getName(), "Loading error: " +ApiMethodGroupCallback.getStatusInfo(failureMethods));
			if (activity != null) {
				super.onLoadError(null, activity.getString(com.sytanor.android.R.string.dialog_error));
			}
		}
	}

	@Override
	protected void onLoadError(final Throwable e, final String message) {
		if (shouldShowErrorDialog && activity != null) { 
			activity.showRetryLoadDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						loadMore();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						ApiLoadingListWrapper.super.onLoadError(e, message);
						dialog.dismiss();
						break;
					}
				}
			}, e);
		} else {
			super.onLoadError(e, message);
		}
	}

	/**
	 * With no methods, nothing is cancelled and the array comes back unchanged. Otherwise any
	 * running load is cancelled, and one group callback sized to the method count is added to each
	 * call. For example, three calls with one failure give failure.length 1, so the query is
	 * skipped and onLoadError receives that call.
	 */
	protected ApiMethodCall<?>[] addCallback(final DbQueryThread<?> query, ApiMethodCall<?>... methods) {
		int methodLen = methods.length;
		if (methodLen > 0) {
			cancelLoad();
			callback = new ApiMethodGroupCallback(activity, methodLen) {
				@Override
				public void onAllReturned(ApiMethodCall<?>[] success, ApiMethodCall<?>[] failure) {
					callback = null;
					if (failure.length == 0) {
						runDbQuery(query);
					} else {
						onLoadError(failure);
					}
				}
			};
			for (ApiMethodCall<?> m : methods) {
				m.addCallbackBeforeExecute(callback);
			}
		}
		return methods;
	}

	protected void runDbQuery(final DbQueryThread<?> query) {
		// A previous query thread is interrupted and replaced; the identity check in returnToUi
		// then discards its result.
		if (dbThread != null) {
			dbThread.interrupt();
		}
		dbThread = query;
		dbThread.start();
	}

	public abstract class DbQueryThread<R> extends Thread {
		protected DbQueryThread() {
		}

		@Override
		public void run() {
			try {
				final R result = OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<R>() {
					@Override
					public R doWithHelper(FwOrmLiteHelper helper) throws SQLException {
						return doQuery(helper);
					}
				});

				// An interrupt during the query turns a finished result into a cancellation. The
				// thrown InterruptedException is caught below and posted with status -1, which
				// onException maps to onLoadCancelled.
				if (isInterrupted()) {
					throw new InterruptedException();
				}

				returnToUi(1, result, null);
			} catch (final Exception e) {
				returnToUi(-1, null, e);
			}
		}

		protected abstract R doQuery(FwOrmLiteHelper helper) throws SQLException;

		/**
		 * Status is -1 for an exception and 1 for a result. Nothing is posted once dispose has
		 * cleared the activity, and on the UI thread the post is dropped if a newer query or
		 * cancelLoad has replaced this thread.
		 */
		protected void returnToUi(final int status, final R result, final Exception e) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dbThread != DbQueryThread.this) {
							return;
						}
						dbThread = null;
						switch (status) {
						case -1:
							onException(e);
							break;
						case 1:
							// onLoadSuccess is signalled only when afterQuery returns true, so
							// subclasses decide whether the result completes the load.
							if (afterQuery(result)) {
								onLoadSuccess();
							}
							break;
						}
					}
				});
			}
		}

		protected void onException(Exception e) {
			if (e instanceof InterruptedException) {
				onLoadCancelled();
			} else {
				onLoadError(e, null);
			}
		}

		protected abstract boolean afterQuery(R result);

	}

}
