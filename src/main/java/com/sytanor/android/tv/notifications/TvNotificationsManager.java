/*
 * Saves and deletes TV seance reminders in the database on a background AsyncTask. Then, on the UI
 * thread, it reports the result to an optional callback, restarts TvScheduleAlarmService and sends
 * an ordered broadcast carrying the seance id. Each task adds itself to runningTasks when created
 * and leaves it when it finishes or is cancelled, and onDestroy cancels whatever is left so no
 * callback reaches the activity afterwards. Database errors are returned as values from the worker
 * so they reach the UI step as the failure case.
 */
package com.sytanor.android.tv.notifications;

import android.content.Intent;
import android.os.AsyncTask;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.common.Cancellable;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteHelperAction;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.data.db.TvSeanceInfo;
import com.sytanor.android.tv.TvScheduleAlarmService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashSet;

public class TvNotificationsManager {

	/**
	 * Tasks still running; added in the SaveTask constructor and removed in onPostExecute or
	 * cancel.
	 */
	final HashSet<Cancellable> runningTasks = new HashSet<Cancellable>();

	ApiClientActivity activity;

	public static final String ACTION_SET_TV_NOTIFICATION = "com.sytanor.android.tv.notifications.ACTION_SET_TV_NOTIFICATION";
	public static final String ACTION_UNSET_TV_NOTIFICATION = "com.sytanor.android.tv.notifications.ACTION_UNSET_TV_NOTIFICATION";

	public TvNotificationsManager() {
	}

	public void onStart(final ApiClientActivity activity) {
		this.activity = activity;
	}

	public void onDestroy() {
		if (runningTasks.size() > 0) {
			// Copies before clearing because each cancel removes its task from the set, which
			// would break iteration over the live set.
			Cancellable[] tasks = runningTasks.toArray(new Cancellable[runningTasks.size()]);
			runningTasks.clear();
			for (Cancellable task : tasks) {
				task.cancel();
			}
		}
		activity = null;
	}

	public Cancellable setNotification(final TvSeanceInfo tvSeanceInfo) {
		return setNotification(tvSeanceInfo, null);
	}

	public Cancellable setNotification(final TvSeanceInfo tvSeanceInfo, final OnSetNotificationCallback callback) {
		return new SaveTask<Throwable>() {

			@Override
			Throwable onWorker() {
				return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<Throwable>() {
					@Override
					public Throwable doWithHelper(FwOrmLiteHelper helper) throws SQLException {
						try {
							TvScheduleNotification n = TvScheduleNotification.as(tvSeanceInfo);
							// The row is built from the seance info; a SQLException is caught and
							// returned so onUi sees it as the failure instead of it being lost on
							// the background thread.
							getDao(helper).create(n);
							return null;
						} catch (SQLException e) {
							return e;
						}
					}
				});
			}

			@Override
			void onUi(final Throwable throwable) {
				long tvSeanceId = tvSeanceInfo.getTvSeanceId();
				if (throwable == null) {
					// Callbacks are skipped once the task is detached, but the alarm service
					// restart and the broadcast still run, so scheduled alarms stay in step with
					// the table.
					if (callback != null && !detached) {
						callback.onSetNotificationSuccess(tvSeanceId);
					}
					TvScheduleAlarmService.start(Sytanor.getApp());
					broadcast(ACTION_SET_TV_NOTIFICATION, tvSeanceId);
				} else {
					if (callback != null && !detached) {
						callback.onSetNotificationFailure(tvSeanceId, throwable);
					}
				}
			}
		};
	}

	public Cancellable unsetNotification(final long tvSeanceId) {
		return unsetNotification(tvSeanceId, null);
	}

	public Cancellable unsetNotification(final long tvSeanceId, final OnUnsetNotificationCallback callback) {
		return new SaveTask<Throwable>() {

			@Override
			Throwable onWorker() {
				return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<Throwable>() {
					@Override
					public Throwable doWithHelper(FwOrmLiteHelper helper) throws SQLException {
						try {
							// The table is keyed by seance id; deleting an id that has no row
							// throws nothing, so it also counts as success here.
							getDao(helper).deleteById(tvSeanceId);
							return null;
						} catch (SQLException e) {
							return e;
						}
					}
				});
			}

			@Override
			void onUi(final Throwable throwable) {
				if (throwable == null) {
					if (callback != null && !detached) {
						callback.onUnsetNotificationSuccess(tvSeanceId);
					}
					TvScheduleAlarmService.start(Sytanor.getApp());
					broadcast(ACTION_UNSET_TV_NOTIFICATION, tvSeanceId);
				} else {
					if (callback != null && !detached) {
						callback.onUnsetNotificationFailure(tvSeanceId, throwable);
					}
				}
			}
		};
	}

	Dao<TvScheduleNotification, Long> getDao(OrmLiteSqliteOpenHelper helper) throws SQLException {
		return helper.getDao(TvScheduleNotification.class);
	}

	void broadcast(String action, long tvSeanceId) {
		Intent intent = new Intent(action);
		// Limited to this app's package and sent ordered, so matching receivers inside the app get
		// it one at a time.
		intent.setPackage("com.sytanor.android");
		intent.putExtra("com.sytanor.android.extra.TV_SEANCE_ID", tvSeanceId);
		Sytanor.getApp().sendOrderedBroadcast(intent, null);
	}

	private abstract class SaveTask<V> extends AsyncTask<Void, Void, V> implements Cancellable {
		boolean detached;

		SaveTask() {
			// Executing before registering works when the task is built on the UI thread, because
			// onPostExecute is posted there and cannot run until this constructor returns.
			execute();
			runningTasks.add(this);
		}

		@Override
		public void cancel() {
			runningTasks.remove(this);
			// The write still finishes and reschedules alarms, but a detached task skips the
			// callbacks, so no callback reaches a destroyed activity.
			detached = true;
		}

		@Override
		protected final V doInBackground(Void... params) {
			return onWorker();
		}

		abstract V onWorker();

		@Override
		protected final void onPostExecute(V result) {
			runningTasks.remove(this);
			// Removal happens even for detached tasks; onUi then checks detached to decide whether
			// callbacks run.
			onUi(result);
		}

		abstract void onUi(final V result);
	}

	/**
	 * Callback which {@link TvNotificationsManager} invokes from
	 * {@link SaveTask#onUi(Object)}.
	 */
	public static interface OnSetNotificationCallback {

		void onSetNotificationSuccess(final long tvSeanceId);

		void onSetNotificationFailure(final long tvSeanceId, final Throwable t);

	}

	/**
	 * Callback which {@link TvNotificationsManager} invokes from
	 * {@link SaveTask#onUi(Object)}.
	 */
	public static interface OnUnsetNotificationCallback {

		void onUnsetNotificationSuccess(final long tvSeanceId);

		void onUnsetNotificationFailure(final long tvSeanceId, final Throwable t);

	}

}
