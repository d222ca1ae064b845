/*
 * Lists the user's upcoming TV schedule notifications grouped by day, together with each film's
 * want-to-see level. Each row can switch its notification on or off through
 * TvNotificationSaveHelper. In onStart the helper and three receivers are registered, and each
 * notification change, want-to-see change, or login/logout triggers displayTvUserSeances. onStop
 * cancels loads and undoes the registrations. Each load first shows a loading message in the empty
 * view, then queries off the main thread, and finally switches the empty view to the
 * no-notifications message.
 */
package com.sytanor.android.tv;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.common.LoginLogoutReceiver;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.tv.adapter.TvScheduleNotificationAdapter;
import com.sytanor.android.tv.notifications.TvNotificationSaveHelper;
import com.sytanor.android.tv.notifications.TvNotificationSaveReceiver;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.TvUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TvFutureNotificationsFragment extends ApiClientFragment {

	/**
	 * This placeholder is looked up in the empty-view comment and replaced with an icon.
	 */
	final String BUTTON_REPLACE = "[BUTTON]";

	final WantToSeeChangeReceiver wantToSeeChangeReceiver = new WantToSeeChangeReceiver() {

		@Override
		protected void onWantToSeeChanged() {
			displayTvUserSeances();
		}
	};

	final TvScheduleNotificationAdapter adapter = new TvScheduleNotificationAdapter() {

		@Override
		public void onTvSeanceScheduleRequest(TvScheduleNotification item, boolean on) {
			// Switching on stores a notification built from the row's item; switching off removes
			// the stored one by its seance id.
			if (on)
				notificationSaveHelper.add(TvScheduleNotification.as(item));
			else
				notificationSaveHelper.remove(item.getTvSeanceId());
		}
	};
	/**
	 * The field is declared after the adapter, but the adapter only reads it when a row callback
	 * runs, and by then it has been assigned.
	 */
	final TvNotificationSaveHelper notificationSaveHelper = new TvNotificationSaveHelper();
	final TvNotificationSaveReceiver notificationSaveReceiver = new TvNotificationSaveReceiver() {

		@Override
		public void onSetNotification(long tvSeanceId) {
			displayTvUserSeances();
		}

		@Override
		public void onUnsetNotification(long tvSeanceId) {
			displayTvUserSeances();
		}
	};
	final LoginLogoutReceiver loginReceiver = new LoginLogoutReceiver() {

		@Override
		protected void onUserLogin() {
			displayTvUserSeances();
		}

		@Override
		protected void onUserLogout() {
			displayTvUserSeances();
		}
	};
	ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View listView = ViewUtils.createBaseListWithEmptyTag(container);
		list = (ListView) listView.findViewById(R.id.listView);
		list.setAdapter(adapter);

		// list must be assigned before this call, because showLoadingNotifications reads
		// list.getEmptyView().
		showLoadingNotifications();

		return listView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The cast requires the host activity to be an ApiClientActivity; any other host throws
		// ClassCastException here.
		notificationSaveHelper.register((ApiClientActivity) getActivity());
		getActivity().registerReceiver(notificationSaveReceiver, TvNotificationSaveReceiver.FILTER);
		getActivity().registerReceiver(wantToSeeChangeReceiver, WantToSeeChangeReceiver.FILTER);
		getActivity().registerReceiver(loginReceiver, LoginLogoutReceiver.getApiFilter());

		displayTvUserSeances();
	}

	@Override
	public void onStop() {
		// Pending loads are cancelled so that afterQuery does not update the list after the
		// fragment has stopped.
		cancelOrmliteTasks();
		adapter.maybeClearLastSaveAction();
		notificationSaveHelper.unregister();
		getActivity().unregisterReceiver(notificationSaveReceiver);
		getActivity().unregisterReceiver(wantToSeeChangeReceiver);
		getActivity().unregisterReceiver(loginReceiver);
		super.onStop();
	}

	void displayTvUserSeances() {
		showLoadingNotifications();
		getOrCreateOrmliteTaskManager().runTask(0,
				new FwOrmliteTask<Pair<HashMap<Long, Integer>, Map<String, ArrayList<TvScheduleNotification>>>>() {

			@Override
			protected Pair<HashMap<Long, Integer>, Map<String, ArrayList<TvScheduleNotification>>> runQuery(FwOrmLiteHelper helper)
					throws SQLException {

				long now = System.currentTimeMillis();
				// Only notifications after the current time are loaded, so past ones drop out on
				// each reload.
				List<TvScheduleNotification> notifications = TvUtil.getTvScheduleNotificationsAfter(now);
				TvUtil.loadChannels(notifications);

				List<UserFilmWantToSee> userFilmWantToSees = UserDataUtil.getCurrentUserFilmWantToSees(helper);

				HashMap<Long, Integer> levelMap = new HashMap<Long, Integer>();
				// If two entries share a filmId, the later one overwrites the earlier level.
				for (UserFilmWantToSee wts : userFilmWantToSees)
					levelMap.put(wts.filmId, wts.level);

				return new Pair<HashMap<Long, Integer>, Map<String, ArrayList<TvScheduleNotification>>>(levelMap,
						TvUtil.groupByDay(notifications));
			}

			@Override
			protected void afterQuery(Pair<HashMap<Long, Integer>, Map<String, ArrayList<TvScheduleNotification>>> result) {
				// The message is set before the data is applied. It is seen only when the adapter
				// ends up empty.
				showNoFutureNotifications();
				if (result == null) {
					adapter.setWtsLevels(null);
					adapter.swapData(null);
				} else {
					adapter.setWtsLevels(result.first);
					adapter.swapData(result.second);
				}
			}
		});
	}

	protected void showLoadingNotifications() {
		ViewUtils.updateEmptyView(list.getEmptyView(), R.string.dialog_loading_tv_notifications, 0, R.drawable.dummy_icon_scheduled);
	}

	protected void showNoFutureNotifications() {
		String s = StringUtil.getString(R.string.dummy_comment_tv_scheduled);
		int start = s.indexOf(BUTTON_REPLACE);
		// If the localized string has no placeholder, the plain text is used as it is.
		if (start > -1) {
			// replace the placeholder with the "add seance" icon
			SpannableString ss = new SpannableString(s);
			// For example, in "Tap [BUTTON] now" start is 4 and end is 4 + 8 = 12, so the image
			// covers exactly the eight placeholder characters.
			int end = start + BUTTON_REPLACE.length();
	        ImageSpan span = new ImageSpan(Sytanor.getApp().getApplicationContext(), R.drawable.fw_tv_seance_add_small);
	        // With an exclusive span, text inserted at either edge is not drawn as part of the
	        // image.
	        ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        ViewUtils.updateEmptyView(list.getEmptyView(), StringUtil.getString(R.string.dummy_text_tv_scheduled), ss, R.drawable.dummy_icon_scheduled);
		}
		else {
			ViewUtils.updateEmptyView(list.getEmptyView(), StringUtil.getString(R.string.dummy_text_tv_scheduled), s, R.drawable.dummy_icon_scheduled);			
		}
	}
}
