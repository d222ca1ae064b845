/*
 * Shows a single list of the user's favorite channels followed by all the other channels. It
 * reloads whenever one of three broadcasts arrives: a successful channel or favorites API update,
 * a favorite being added or removed, or a login or logout. The receivers are registered in
 * onAttach and unregistered in onDetach, and each one calls displayTvChannels. That method queries
 * the database off the main thread and hands the two lists to MainAdapter. MainAdapter lays its
 * positions out as a header, the favorites, an info row, a second header, and the other channels.
 */
package com.sytanor.android.tv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.common.LoginLogoutReceiver;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.tv.view.AddFavoriteTvChannelsInfoView;
import com.sytanor.android.tv.view.TvChannelViewItem;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.TvUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Displays user favorite tv channels and all the rest of channels.
 * <p>
 * The list is reloaded when the favorite channels, the channels or the logged-in user change.
 */
public class TvChannelsFragment extends ApiClientFragment {

	final TvChannelsUpdateReceiver channelsRcvr = new TvChannelsUpdateReceiver() {

		@Override
		protected void onUpdate() {
			displayTvChannels();
		}
	};
	final UserFavoriteTvChannelsChangeReceiver favChangeRcvr = new UserFavoriteTvChannelsChangeReceiver() {

		@Override
		protected void onRemoveFavoriteTvChannels(long userId, long[] channelIds) {
			displayTvChannels();
		}

		@Override
		protected void onAddFavoriteTvChannels(long userId, long[] channelIds) {
			displayTvChannels();
		}
	};
	final LoginLogoutReceiver loginReceiver = new LoginLogoutReceiver() {

		@Override
		protected void onUserLogin() {
			displayTvChannels();
		}

		@Override
		protected void onUserLogout() {
			displayTvChannels();
		}
	};

	final MainAdapter mainAdapter = new MainAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView vList = ViewUtils.createBaseList(container);
		vList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		vList.setAdapter(mainAdapter);
		return vList;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity().registerReceiver(favChangeRcvr, UserFavoriteTvChannelsChangeReceiver.FILTER);
		getActivity().registerReceiver(channelsRcvr, TvChannelsUpdateReceiver.FILTER);
		getActivity().registerReceiver(loginReceiver, LoginLogoutReceiver.getApiFilter());
		// The receivers are registered before this first load, so a change that arrives while it
		// is running triggers another reload.
		displayTvChannels();
	}

	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(favChangeRcvr);
		getActivity().unregisterReceiver(channelsRcvr);
		getActivity().unregisterReceiver(loginReceiver);
		super.onDetach();
	}

	void displayTvChannels() {

		getOrCreateOrmliteTaskManager().runTask(0,
				new FwOrmliteTask<Pair<List<TvChannel>, List<TvChannel>>>() {

					@Override
					protected Pair<List<TvChannel>, List<TvChannel>> runQuery(FwOrmLiteHelper helper) throws SQLException {

						List<Long> favIds = UserDataUtil.getCurrentUserFavoriteTvChannelIds();
						List<TvChannel> favChannels = null;
						List<TvChannel> otherChannels = null;

						// With no favorite ids, favChannels stays null, so the adapter counts zero
						// favorites and every channel goes in the others section.
						if (favIds == null || favIds.size() == 0)
							otherChannels = TvUtil.getAllTvChannels();
						else {
							favChannels = TvUtil.getTvChannelsForIds(favIds);
							// A channel appears in only one of the two sections, because the
							// second query excludes the favorite ids.
							otherChannels = TvUtil.getTvChannelsExcludingIds(favIds);
						}

						return new Pair<List<TvChannel>, List<TvChannel>>(favChannels, otherChannels);
					}

					@Override
					protected void afterQuery(Pair<List<TvChannel>, List<TvChannel>> result) {

						// A null result clears both lists and leaves only the three fixed rows.
						if (result == null)
							mainAdapter.swapData(null, null);
						else
							mainAdapter.swapData(result.first, result.second);
					}
				});
	}

	/**
	 * Rows: favorites header, favorite channels, add-favorites info, others header, other channels.
	 */
	class MainAdapter extends BaseAdapter {

		/**
		 * A null list counts as empty through getFavoriteCount and getOtherCount.
		 */
		List<TvChannel> favoriteChannels = null;
		List<TvChannel> otherChannels = null;

		@Override
		public int getCount() {
			// The three extra rows are the two headers and the info row, which are shown even when
			// both lists are empty.
			return getFavoriteCount() + getOtherCount() + 3;
		}

		@Override
		public Object getItem(int position) {
			int favoriteCount = getFavoriteCount();

			// With 2 favorites and 5 others: position 0 is the header text, 1 and 2 are favorites,
			// 3 is Boolean true for the info row, 4 is the others header, and 5 to 9 map to
			// otherChannels index position-5. That gives 10 rows, which matches getCount.
			return position == 0 ? StringUtil.getString(R.string.tv_channels_my_with_count, favoriteCount) : position < favoriteCount + 1 ? favoriteChannels
					.get(position - 1)
					: position == favoriteCount + 1 ? Boolean.valueOf(favoriteCount > 0)
							: position == favoriteCount + 2 ? StringUtil
									.getString(R.string.tv_channels_other_with_count, getOtherCount()) : otherChannels.get(position - 3
									- favoriteCount);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View convertView1;
			// A recycled convertView is reused only for the same view type, so the casts below
			// match the branch that is taken.
			switch (getItemViewType(position)) {

			case 0:
				if (convertView == null)
					convertView1 = ViewUtils.createBaseSubHead(parent);
				else
					convertView1 = (TextView) convertView;
				((TextView) convertView1).setText((String) getItem(position));
				break;

			case 1:
				if (convertView == null)
					convertView1 = TvChannelViewItem.inflateInstance(parent);
				else
					convertView1 = (TvChannelViewItem) convertView;
				((TvChannelViewItem) convertView1).setChannel((TvChannel) getItem(position));
				break;

			case 2:
				if (convertView == null)
					convertView1 = AddFavoriteTvChannelsInfoView.inflateInstance(parent);
				else
					convertView1 = (AddFavoriteTvChannelsInfoView) convertView;
				((AddFavoriteTvChannelsInfoView) convertView1).setHasFavoriteTvChannels((Boolean) getItem(position));
				break;

			default:
				// getItemViewType returns only 0, 1 or 2, so this branch is not reached.
				throw new IllegalStateException("Invalid position!");
			}

			return convertView1;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			int favCount = getFavoriteCount();
			// With 0 favorites, position 0 is a header, position 1 is the info row (type 2) and
			// position 2 is the others header. Every position after that is a channel row (type
			// 1).
			return position == 0 || position == favCount + 2 ? 0 : position == favCount + 1 ? 2 : 1;
		}

		/**
		 * Both lists are replaced together before the list is refreshed, so counts and positions
		 * always come from the same pair.
		 */
		public void swapData(List<TvChannel> favoriteChannels, List<TvChannel> otherChannels) {
			this.favoriteChannels = favoriteChannels;
			this.otherChannels = otherChannels;
			notifyDataSetChanged();
		}

		private int getFavoriteCount() {
			return favoriteChannels == null ? 0 : favoriteChannels.size();
		}

		private int getOtherCount() {
			return otherChannels == null ? 0 : otherChannels.size();
		}
	}
}
