/*
 * Shows the current user's favourite TV channels as a list followed by one info row. The list
 * reloads when channels are updated, when favourites are added or removed, and when the user logs
 * in or out. Each reload goes through displayFavoriteChannels, which runs the query as managed
 * task 0, then swaps the adapter data and sets the bar title with the count. Both broadcast
 * receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.sytanor.android.tv;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.common.adapter.MergedAdapter;
import com.sytanor.android.common.adapter.SingleViewAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.tv.view.AddFavoriteTvChannelsInfoView;
import com.sytanor.android.tv.view.TvChannelViewItem;
import com.sytanor.android.util.TvUtil;

import java.sql.SQLException;
import java.util.List;

public class MyTvChannelsActivity extends SytanorCommonMenuActivity {
	/**
	 * Any channel update triggers a full reload; nothing from the broadcast is read.
	 */
	final TvChannelsUpdateReceiver channelsRcvr = new TvChannelsUpdateReceiver() {
		@Override
		protected void onUpdate() {
			displayFavoriteChannels();
		}
	};
	
	/**
	 * The user and channel ids are ignored; any add or remove reloads the whole list.
	 */
	final UserFavoriteTvChannelsChangeReceiver favChangeRcvr = new UserFavoriteTvChannelsChangeReceiver() {

		@Override
		protected void onRemoveFavoriteTvChannels(long userId, long[] channelIds) {
			displayFavoriteChannels();
		}

		@Override
		protected void onAddFavoriteTvChannels(long userId, long[] channelIds) {
			displayFavoriteChannels();
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout and adapter are set before the first load, so afterQuery has a list and a
		// title bar to update.
		initUI();
		displayFavoriteChannels();
		
		registerReceiver(channelsRcvr, TvChannelsUpdateReceiver.FILTER);
		registerReceiver(favChangeRcvr, UserFavoriteTvChannelsChangeReceiver.FILTER);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(channelsRcvr);
		unregisterReceiver(favChangeRcvr);
		super.onDestroy();
	}
	
	@Override
	protected void onUserLogout() {
		displayFavoriteChannels();
	}
	
	@Override
	protected void onUserLogin() {
		displayFavoriteChannels();
	}
	
	void displayFavoriteChannels() {
		
		// The query ignores the helper and asks TvUtil for the current user's favourites.
		// afterQuery shows the plain title for a null or empty result, and the counted title
		// otherwise, e.g. with 3 channels.
		runManagedTask(0, new FwOrmliteTask<List<TvChannel>>() {

			@Override
			protected List<TvChannel> runQuery(FwOrmLiteHelper helper)
					throws SQLException {
			
				return TvUtil.getCurrentUserFavoriteTvChannels();
			}
			
			@Override
			protected void afterQuery(List<TvChannel> result) {
				channelsAdapter.swapData(result);
				
				int count = (result == null ? 0 : result.size());
				if (count == 0) {
					setBarTitle(R.string.tv_channels_my);
				} else {
					setBarTitle(getString(R.string.tv_channels_my_with_count, count));
				}
			}
		});
	}
	
	private void initUI() {
		setContentView(R.layout.common_base_list_activity);
		setBarTitle(R.string.tv_channels_my);
		
		ListView vList = (ListView) findViewById(R.id.listView);
		vList.setAdapter(mergedAdapter);
	}
	
	
	final EntityListAdapter<TvChannel> channelsAdapter = new EntityListAdapter<TvChannel>() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// A non-null convertView is reused as a TvChannelViewItem, otherwise a new item is
			// inflated; either way it is bound to the channel at this position.
			if (convertView == null) {
				view = TvChannelViewItem.inflateInstance(parent);
			} else {
				view = (TvChannelViewItem) convertView;
			}
			
			TvChannelViewItem vChan = (TvChannelViewItem) view;
			
			vChan.setChannel(getItem(position));
			
			return view;
		}
	};
	
	/**
	 * Channel rows come first, then one info row built by the SingleViewAdapter.
	 */
	final MergedAdapter mergedAdapter = new MergedAdapter.ExclusiveViewTypesImpl(
			channelsAdapter,
			new SingleViewAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final AddFavoriteTvChannelsInfoView view;
					
					if (convertView == null) {
						view = AddFavoriteTvChannelsInfoView.inflateInstance(parent);
					} else {
						view = (AddFavoriteTvChannelsInfoView) convertView;
					}
					
					// Reads the channel count each time the row is bound, so the info row reflects
					// whether the list currently has any favourites.
					view.setHasFavoriteTvChannels(channelsAdapter.getCount() > 0);
					
					return view;
				}
			});
}
