/*
 * Lets the user pick how long before a TV seance to be reminded, then saves or removes the
 * reminder through a TvNotificationsManager and reports the outcome on the bound activity.
 * register must run before add or remove, because the dialog and the result callbacks both use the
 * activity it stores. unregister cancels pending saves so their callbacks are skipped. add shows a
 * SelectTimeDialogHelper whose listener writes the chosen time into the notification and hands it
 * to create, and failures offer a retry that repeats the whole add or remove.
 */
package com.sytanor.android.tv.notifications;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.db.TvScheduleNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TvNotificationSaveHelper {

	static final String TAG = "notificationHelper";

	/**
	 * Owns the pending save and delete tasks; unregister reaches its onDestroy, which detaches
	 * them.
	 */
	final TvNotificationsManager mngr = new TvNotificationsManager();
	protected ApiClientActivity activity;

	public TvNotificationSaveHelper() {

	}

	public void register(final ApiClientActivity activity) {
		this.activity = activity;
		mngr.onStart(activity);
	}

	public void unregister() {
		mngr.onDestroy();
	}

	public void add(final TvScheduleNotification notification) {
		// With five minutes or fewer left, the listener runs at once and no dialog appears;
		// otherwise it runs only after the user taps an option, and dismissing the dialog saves
		// nothing.
		new SelectTimeDialogHelper(notification, new OnSelectNotificationTimeListener() {
			@Override
			public void onNotificationTimeSelected(final TvScheduleNotification notification, final long notificationTimestamp) {
				notification.notificationTimestamp = notificationTimestamp;
				create(notification);
			}
		}).select();
	}

	protected void create(final TvScheduleNotification notification) {
		Log.d(TAG, "Set notification " + notification.title + "@"
				+ SimpleDateFormat.getDateTimeInstance().format(new Date(notification.notificationTimestamp)));
		mngr.setNotification(notification, new TvNotificationsManager.OnSetNotificationCallback() {

			@Override
			public void onSetNotificationSuccess(final long seanceId) {
				activity.showSuccesToast(R.string.toast_saving_notification);
			}

			@Override
			public void onSetNotificationFailure(final long seanceId, final Throwable t) {
				activity.showRetryLoadDialog(activity.getString(R.string.dialog_error), new RetryDialogListener() {
					@Override
					protected void onRetryClick() {
						// Retry goes back through add, so the time is chosen again rather than
						// reusing the earlier choice.
						add(notification);
					}
				}, t);
			}

		});
	}

	public void remove(final long tvSeanceId) {
		mngr.unsetNotification(tvSeanceId, new TvNotificationsManager.OnUnsetNotificationCallback() {

			@Override
			public void onUnsetNotificationSuccess(final long seanceId) {
				activity.showSuccesToast(R.string.toast_removing_notification);
			}

			@Override
			public void onUnsetNotificationFailure(final long seanceId, final Throwable t) {
				activity.showRetryLoadDialog(activity.getString(R.string.dialog_error), new RetryDialogListener() {
					@Override
					protected void onRetryClick() {
						remove(tvSeanceId);
					}
				}, t);
			}

		});
	}

	class SelectTimeDialogHelper implements DialogInterface.OnClickListener {

		private static final int MINUTE = 1000 * 60;

		/**
		 * Minutes before the seance, in increasing order; the dialog lists a prefix of this array,
		 * so list position i maps to options[i].
		 */
		int[] options = new int[] { 0, 5, 10, 15, 30, 60, 90 };
		int selectedOption = 0;

		TvScheduleNotification notification;
		AlertDialog dialog;

		OnSelectNotificationTimeListener selectListener;

		public SelectTimeDialogHelper(final TvScheduleNotification notification, final OnSelectNotificationTimeListener listener) {
			this.notification = notification;
			this.selectListener = listener;
		}

		public void select() {
			final long now = System.currentTimeMillis();
			// Whole minutes left, truncated toward zero; a seance that has already started gives
			// zero or a negative value.
			final int minutesToSeance = (int) ((notification.timestamp - now) / MINUTE);

			final List<String> selectOptions = new ArrayList<String>();
			if (minutesToSeance <= options[1]) {
				// notify at seance time right away if 5 minutes or less are left
				selectListener.onNotificationTimeSelected(notification, roundTimestamp(notification.timestamp));
			} else {
				// choose option within 0..90 minutes range
				selectedOption = 1;

				// show zero as first option
				selectOptions.add(activity.getString(R.string.tv_schedule_dialog_zero));

				// add rest of options
				for (int i = 1; i < options.length; ++i) {
					// Only offsets shorter than the remaining time are offered; with 12 minutes
					// left the list is zero, 5 and 10.
					if (minutesToSeance > options[i]) {
						selectOptions.add(activity.getString(R.string.tv_schedule_dialog_option, options[i]));
					}
				}

				// Five entries means 15 and 30 are both present, e.g. with 40 minutes left, and 15
				// becomes the default; otherwise 5 minutes stays preselected.
				if (selectOptions.size() > 4) {
					// choose default duration to be 15 minutes before seance
					selectedOption = 3;
				}

				final ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item_single_choice,
						selectOptions.toArray(new String[selectOptions.size()]));

				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

				dialog = dialogBuilder.setSingleChoiceItems(filterAdapter, selectedOption, this).setCancelable(true).create();
				dialog.show();
			}
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Negative values are dialog button ids, not list positions, so they keep the current
			// selection; tapping an item dismisses the dialog and saves at once.
			selectedOption = which < 0 ? selectedOption : which;
			if (dialog != null) {
				dialog.dismiss();
			}
			fireOptionSelected();
		}

		protected void fireOptionSelected() {
			// Example: option 15 on a seance at 20:30 gives 20:15; 90 * MINUTE is 5,400,000, well
			// inside int range.
			final int minBefore = options[selectedOption];
			Log.d(TAG, "Set notification " + minBefore + " min. before");
			// set timestamp of alarm
			long timestamp = notification.timestamp - minBefore * MINUTE;
			selectListener.onNotificationTimeSelected(notification, roundTimestamp(timestamp));
		}

		/**
		 * AlarmManager is more energy-efficient if alarms timestamps are
		 * rounded to minutes.
		 */
		protected long roundTimestamp(final long timestamp) {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(timestamp);
			// Clearing seconds and milliseconds truncates downward, so 20:14:45.300 becomes
			// 20:14:00.000 and the alarm can fire up to a minute early.
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.SECOND, 0);
			return c.getTimeInMillis();
		}

	}

	interface OnSelectNotificationTimeListener {

		void onNotificationTimeSelected(TvScheduleNotification notification, long notificationTimestamp);

	}

}
