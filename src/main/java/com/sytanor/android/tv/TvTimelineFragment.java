/*
 * Shows the schedules of the current user's favorite TV channels on one timeline, built on
 * TvChannelFragment. load clears the list and runs a database task that reads the seance ids with
 * notifications and the favorite channels. The task stores the channel ids as the fragment's own,
 * and then the channels are displayed. A receiver reloads on any favorite added or removed, and
 * updateEmptyView swaps in a hint to add channels when there are none.
 */
package com.sytanor.android.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.TvUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Timeline of the current user's favorite channels.
 *
 */
public class TvTimelineFragment extends TvChannelFragment {

    /**
     * The add-favorites hint and the usual empty view; updateEmptyView shows exactly one of them.
     */
    private View vEmptyAddChannels;
    private View vEmptyDummyView;


    /**
     * Both callbacks ignore the ids they receive and reload all favorites through load.
     */
    UserFavoriteTvChannelsChangeReceiver favChangeRcvr = new UserFavoriteTvChannelsChangeReceiver() {
        @Override
        protected void onRemoveFavoriteTvChannels(long userId, long[] channelIds) {
            load();
        }

        @Override
        protected void onAddFavoriteTvChannels(long userId, long[] channelIds) {
            load();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // init additional view for empty state
        vEmptyAddChannels = root.findViewById(R.id.empty).findViewById(R.id.addFavourite);
        TextView tV = (TextView) vEmptyAddChannels.findViewById(R.id.addChannelsInfo);
        tV.setText(R.string.tv_channels_choose_favorite_timeline);
        vEmptyDummyView = root.findViewById(R.id.empty).findViewById(R.id.emptyDummyView);

        // The hint starts hidden and the usual empty view visible until updateEmptyView decides.
        vEmptyAddChannels.setVisibility(View.GONE);
        vEmptyDummyView.setVisibility(View.VISIBLE);

        // Rows show their channel, since the timeline lists several channels together.
        getAdapter().setChannelInfoVisible(true);
        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Paired with the unregister in onDestroyView.
        getActivity().registerReceiver(favChangeRcvr, UserFavoriteTvChannelsChangeReceiver.FILTER);
    }

    @Override
    public synchronized void onDestroyView() {
        getActivity().unregisterReceiver(favChangeRcvr);
        super.onDestroyView();
    }

    protected void load() {
        // Earlier tasks are cancelled and the list is emptied so a reload never shows the previous
        // favorites.
        cancelOrmliteTasks();
        getAdapter().swapData(new ArrayList());
        getOrCreateOrmliteTaskManager().runTask(0, new FwOrmliteTask<List<TvChannel>>() {

            @Override
            protected List<TvChannel> runQuery(FwOrmLiteHelper ormHelper) throws SQLException {
                // load notification seance ids
                TvTimelineFragment.this.setNotificationSeanceIds(TvUtil.getTvScheduleNotificationSeanceIds());
                // favs
                List<TvChannel> channels = TvUtil.getCurrentUserFavoriteTvChannels();
                // The ids are stored in runQuery, before afterQuery displays the channels, so
                // checks such as updateEmptyView count the new favorites; zero favorites gives an
                // empty array.
                Long[] ids = new Long[channels.size()];
                int i = 0;
                for (TvChannel c : channels) {
                    ids[i++] = c.getId();
                }
                TvTimelineFragment.this.setTvChannelIds(ids);
                return channels;
            }

            @Override
            protected void afterQuery(List<TvChannel> result) {
                TvTimelineFragment.this.displayChannes(result);
            }
        });
    }


    protected String getBarTitle(List<TvChannel> channels) {
        // The title is fixed and does not depend on the channels.
        return StringUtil.getString(R.string.tv_bar_short_title) + " " + StringUtil.getString(R.string.tv_menu_timeline);
    }

    /**
     * Shows the add-channels hint when the user has no favorite channels.
     */
    @Override
    void updateEmptyView(int msg) {
        // Example: with no favorite channels the length is 0, so the add-channels hint replaces
        // the message; with favorites, the superclass shows msg and the hint stays hidden.
        if (getTvChannelIds().length == 0) {
            vEmptyAddChannels.setVisibility(View.VISIBLE);
            vEmptyDummyView.setVisibility(View.GONE);
        } else {
            super.updateEmptyView(msg);
            vEmptyAddChannels.setVisibility(View.GONE);
            vEmptyDummyView.setVisibility(View.VISIBLE);
        }
    }
}
