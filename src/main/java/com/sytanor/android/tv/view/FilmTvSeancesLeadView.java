/*
 * A film page block that lists the film's upcoming TV seances a few at a time. loadData queries
 * the broadcasts, attaches each one's channel and reads the ids of seances that have
 * notifications. setData then stores both lists and shows the first portion, and each tap on the
 * more button adds another portion. The adapter marks each row's schedule button from the
 * notification ids, and addTvSeanceId and removeTvSeanceId keep that list and the visible row in
 * step after a schedule change.
 */
package com.sytanor.android.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.sytanor.android.R;
import com.sytanor.android.data.db.FilmNearestBroadcast;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.util.TvUtil;
import com.sytanor.android.view.SimpleList;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Shows a few TV seances of a film in a list view.
 * It expects the data (seances and the user's notification ids) to be set
 * at some later time and shows the list in portions.
 * 
 */
public class FilmTvSeancesLeadView extends LinearLayout implements View.OnClickListener {

	/**
	 * Rows added per portion. With 7 seances the list shows 3, then 6, then all 7.
	 */
	static final int DATA_UNIT_COUNT = 3;

	SimpleList list;
	View moreButton;
	View title;
	/**
	 * Number of rows the adapter exposes. showData never sets it above seancesData.size().
	 */
	int displayCount = 0;

	List<FilmNearestBroadcast> seancesData;
	List<Long> userNotifications;

	TvSeanceScheduleRequestListener<FilmNearestBroadcast> onTvNotificationChangeClick;


	final BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TvSeanceLeadItem view;
			if (convertView == null) {
				view = TvSeanceLeadItem.inflateInstance(parent);
			}
			else {
				view = (TvSeanceLeadItem) convertView;
			}

			// Recycled rows get the current listener and seance again, and their mark comes from
			// userNotifications, so nothing from the previous position survives.
			view.setOnTvSeanceNotificationChangeListener(onTvNotificationChangeClick);

			FilmNearestBroadcast nearestBroadcast = getItem(position);
			view.setSeance(nearestBroadcast);
			view.markSeanceNotification(userNotifications != null && userNotifications.contains(nearestBroadcast
					.tvSeanceId));

			return view;
		}

		@Override
		public int getCount() {
			return displayCount;
		}

		@Override
		public FilmNearestBroadcast getItem(int position) {
			return seancesData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getTvSeanceId();
		}
	};

	public static FilmTvSeancesLeadView inflateInstance(ViewGroup root) {
		return (FilmTvSeancesLeadView) LayoutInflater.from(root.getContext()).inflate(R.layout.tv_seances_lead_fragment,
				root, false);
	}

	/**
	 * Returns null when the film has no broadcasts. Otherwise it returns the seances with
	 * tvChannel filled in and the notified seance ids. Channel ids go into a set so the lookup
	 * gets each channel once, and a seance whose channel is missing from the result gets a null
	 * tvChannel.
	 */
	public static Pair<List<FilmNearestBroadcast>, List<Long>> loadData(long filmId) throws SQLException {
		List<FilmNearestBroadcast> seances = TvUtil.getFilmNearestBroadcasts(filmId, 100, 0);

		if (seances.size() == 0) {
			return null;
		}
		else {

			HashSet<Long> channelIds = new HashSet<Long>();
			for (FilmNearestBroadcast seance : seances) {
				channelIds.add(seance.tvChannelId);
			}
			HashMap<Long, TvChannel> channelsById = TvUtil.getTvChannelsByIds(channelIds);
			for (FilmNearestBroadcast seance : seances) {
				seance.tvChannel = channelsById.get(seance.tvChannelId);
			}

			List<Long> userNotifications = TvUtil.getTvScheduleNotificationSeanceIds();
			return new Pair<List<FilmNearestBroadcast>, List<Long>>(seances, userNotifications);
		}
	}

	public FilmTvSeancesLeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void showFirst() {
		if (seancesData == null || seancesData.size() == 0) {
			list.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
			displayCount = 0;
		}
		else {
			list.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			showData(DATA_UNIT_COUNT, seancesData.size());
		}
		adapter.notifyDataSetChanged();
	}

	void showNext() {
		showData(displayCount + DATA_UNIT_COUNT, seancesData.size());
	}

	/**
	 * Shows show rows while that is below total and keeps the more button. Otherwise it shows all
	 * rows and hides the button. Example with total 7: showNext from 6 asks for 9, so displayCount
	 * becomes 7 and the button goes.
	 */
	void showData(int show, int total) {
		if (show < total) {
			displayCount = show;
			moreButton.setVisibility(View.VISIBLE);
		}
		else {
			displayCount = total;
			moreButton.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		showNext();
	}

	@Override
	protected void onFinishInflate() {
		list = (SimpleList) findViewById(R.id.listView);
		list.setAdapter(adapter);
		moreButton = findViewById(R.id.moreButton);
		moreButton.setOnClickListener(this);
		title = findViewById(R.id.subTitle);
		// Everything stays hidden until setData supplies seances.
		list.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);
		title.setVisibility(View.GONE);
	}

	public void setOnTvNotificationChangeClick(TvSeanceScheduleRequestListener<FilmNearestBroadcast>
													   onTvNotificationChangeClick) {
		this.onTvNotificationChangeClick = onTvNotificationChangeClick;
		// Rows already on screen received the old listener in getView, so they are updated here
		// too.
		for (int i = 0; i < list.getChildCount(); i++) {
			View c = list.getChildAt(i);
			if (c instanceof TvSeanceLeadItem) {
				TvSeanceLeadItem v = (TvSeanceLeadItem) c;
				v.setOnTvSeanceNotificationChangeListener(onTvNotificationChangeClick);
			}
		}
	}

	public void setData(List<FilmNearestBroadcast> seancesData, List<Long> userNotifications) {
		this.seancesData = seancesData;
		this.userNotifications = userNotifications;
		showFirst();
	}

	/**
	 * Stops at the first visible row with that seance id. Rows off screen pick up the new state
	 * from userNotifications when they are next bound.
	 */
	void updateSingleView(long tvSeanceId, boolean on) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View c = list.getChildAt(i);
			if (c instanceof TvSeanceLeadItem) {
				TvSeanceLeadItem v = (TvSeanceLeadItem) c;
				if (v.getSeance() != null && v.getSeance().getTvSeanceId() == tvSeanceId) {
					v.markSeanceNotification(on);
					break;
				}
			}
		}
	}

	public void addTvSeanceId(long tvSeanceId) {
		userNotifications.add(tvSeanceId);
		updateSingleView(tvSeanceId, true);
	}

	public void removeTvSeanceId(long tvSeanceId) {
		// A long argument cannot narrow to int, so it is boxed and the matching id is removed, not
		// an index.
		userNotifications.remove(tvSeanceId);
		updateSingleView(tvSeanceId, false);
	}
}
