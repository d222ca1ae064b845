/*
 * Hosts the TV section, in which four tab buttons (timeline, channels, recommendations, scheduled)
 * swap a fragment in the R.id.tabTarget container and single channels open on top of them. showTab
 * empties the fragment back stack and replaces the content with a new tab fragment. showChannel
 * pushes an entry named "tvChannel-<id>", so back returns to the previous view. markTab sets the
 * buttons' selected state and the bar title, and onBackStackChanged calls it again on every stack
 * change. currentTabName and currentChannel record what is shown and survive recreation; initUI
 * must run before any markTab because it looks up the buttons.
 */
package com.sytanor.android.tv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.util.List;

public class TvTabsActivity extends SytanorCommonMenuActivity implements View.OnClickListener,
        FragmentManager.OnBackStackChangedListener {

    static final String TAB_TV_CHANNELS = "tvChannels";
    static final String TAB_TV_RECOMMENDATIONS = "tvRecommendations";
    static final String TAB_TV_SCHEDULED = "tvScheduled";
    static final String TAB_TV_TIMELINE = "tvTimeline";
    /**
     * Prefix of the names of single-channel views, followed by "-" and the channel id.
     */
    static final String TAB_TV_SINGLE_CHANNEL = "tvChannel";

    View tvRecommendations;
    View tvChannels;
    View tvScheduled;
    View tvTimeline;

    /**
     * Name of the shown tab or single-channel view. It is null until something is shown, which
     * showChannel uses to decide whether to add a back stack entry.
     */
    String currentTabName = null;
    /**
     * Id of the shown single channel, or -1 while a tab is shown; only values above 0 count as a
     * channel.
     */
    long currentChannel = -1l;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A shown channel is saved by id, otherwise the tab name: channel 12 saves channelId 12
        // and no tab name.
        if (currentChannel > 0) {
            outState.putLong("channelId", currentChannel);
        } else {
            outState.putString("tab", currentTabName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        // restore if any
        if (savedInstanceState != null) {
            // A missing channel id reads as 0 and falls through to the tab name; with neither
            // saved, the timeline is shown.
            if (savedInstanceState.getLong("channelId") > 0) {
                currentChannel = savedInstanceState.getLong("channelId");
                markTab(TAB_TV_SINGLE_CHANNEL + "-" + currentChannel);
            } else if (savedInstanceState.getString("tab") != null) {
                currentTabName = savedInstanceState.getString("tab");
                markTab(currentTabName);
            } else {
                showTab(TAB_TV_TIMELINE);
            }
        } else if (getIntent().getLongExtra("com.sytanor.android.extra.TV_CHANNEL_ID", -1) > 0) {
            // handle extras (a restored state has its fragments back already)
            int day = getIntent().getIntExtra("com.sytanor.android.extra.DAY", -1);
            // These extras match the notification intent built in TvScheduleAlarmService. A day of
            // 0 or less passes null to showChannel.
            showChannel(getIntent().getLongExtra("com.sytanor.android.extra.TV_CHANNEL_ID", -1), day > 0 ? new SimpleDate(day) : null);
        } else {

            showTab(TAB_TV_TIMELINE);
        }


        // Added after the first tab or channel is set up; from here on every stack change re-syncs
        // the marks.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getSupportFragmentManager();
        int c = fm.getBackStackEntryCount();
        // With an empty back stack the marks follow the tab fragment that is shown.
        if (c > 0) {
            // Back stack names here come only from showChannel, so the top name, such as
            // "tvChannel-12", marks the channels button.
            markTab(fm.getBackStackEntryAt(c - 1).getName());
        } else {
            Fragment f = fm.findFragmentById(R.id.tabTarget);
            // Fragment types map to tab names. Any other fragment in the container leaves the
            // marks and both fields as they are.
            String tab = f instanceof TvTimelineFragment ? TAB_TV_TIMELINE
                    : f instanceof TvChannelsFragment ? TAB_TV_CHANNELS
                    : f instanceof TvSeanceRecommendationsFragment ? TAB_TV_RECOMMENDATIONS
                    : f instanceof TvFutureNotificationsFragment ? TAB_TV_SCHEDULED : null;
            if (tab != null) {
                markTab(tab);
                currentTabName = tab;
                currentChannel = -1l;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The channels button is selected both for the channel list and for single channels. Back
        // therefore pops a single channel off the stack, and with an empty stack leaves the
        // activity as usual; from any other tab back finishes at once.
        if (tvChannels.isSelected()) {
            // always from single channel back to tabbed view
            super.onBackPressed();
        } else {
            // other tabs ==> exit
            finish();
        }
    }


    public void onClick(View v) {
        // A single channel keeps the channels button selected while currentTabName is
        // "tvChannel-<id>", so this first branch lets a click on it return to the channel list. A
        // click on the button of the tab already shown does nothing.
        if (v == tvChannels && !TAB_TV_CHANNELS.equals(currentTabName)) {
            // reset CHANNEL view here
            showTab(TAB_TV_CHANNELS);
        } else if (!v.isSelected()) {

            if (v == tvChannels) {
                showTab(TAB_TV_CHANNELS);
            } else if (v == tvTimeline) {
                showTab(TAB_TV_TIMELINE);
            } else if (v == tvRecommendations) {
                showTab(TAB_TV_RECOMMENDATIONS);
            } else if (v == tvScheduled) {
                showTab(TAB_TV_SCHEDULED);
            }
        }
    }


    public void showChannel(long channelId) {
        showChannel(channelId, null);
    }

    /**
     * A null day shows the channel's current broadcast day.
     */
    void showChannel(long channelId, SimpleDate day) {
        String name = TAB_TV_SINGLE_CHANNEL + "-" + channelId;
        // mark
        markTab(name);
        // do it (react to back)
        FragmentManager fm = getSupportFragmentManager();
        // If an entry for this channel exists, everything above it is popped and true is returned.
        // Only when there is none is a new fragment created.
        if (!fm.popBackStackImmediate(name, 0)) {
            // just replace and add to back
            FragmentTransaction t = fm.beginTransaction();
            TvChannelFragment fragment = new TvChannelFragment();
            fragment.setTvChannelIds(new Long[]{channelId});
            fragment.setDay(day);
            // With nothing shown yet, as when the activity is opened from the start intent, no
            // entry is added, so back from this channel leaves the activity.
            if (currentTabName != null) {
                t.addToBackStack(name);
            }
            t.replace(R.id.tabTarget, fragment);
            t.commit();
            this.currentTabName = name;
            this.currentChannel = channelId;
        }
    }

    public void showTab(String name) {
        // single channel entries are dropped before the tab replaces the content
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        markTab(name);
        // do it
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.popBackStackImmediate(name, 0)) {
            // just replace
            FragmentTransaction t = fm.beginTransaction();
            Fragment fragment = createFragment(name);
            // Tab replacements are not added to the back stack, so back does not step through
            // earlier tabs; currentChannel returns to -1.
            t.replace(R.id.tabTarget, fragment);
            t.commit();
            this.currentTabName = name;
            this.currentChannel = -1l;
        }
    }

    Fragment createFragment(String tabName) {
        ApiClientFragment fragment;
        // Only the four tab names are accepted; single-channel names go through showChannel and
        // would throw here.
        if (TAB_TV_CHANNELS.equals(tabName)) {
            fragment = new TvChannelsFragment();
        } else if (TAB_TV_RECOMMENDATIONS.equals(tabName)) {
            fragment = new TvSeanceRecommendationsFragment();
        } else if (TAB_TV_SCHEDULED.equals(tabName)) {
            fragment = new TvFutureNotificationsFragment();
        } else if (TAB_TV_TIMELINE.equals(tabName)) {
            // The timeline starts with the favorite channel ids read now; TvTimelineFragment.load
            // later sets them again from the database.
            fragment = new TvTimelineFragment();
            ((TvChannelFragment) fragment).setTvChannelIds(getFavoriteChannelIds());
        } else {
            throw new IllegalArgumentException("Invalid tab name!");
        }
        return fragment;
    }

    void markTab(String name) {
        // name must not be null: it is compared with each tab name and tested for the
        // single-channel prefix.
        tvTimeline.setSelected(TAB_TV_TIMELINE.equals(name));
        // Both "tvChannels" and any "tvChannel-<id>" start with "tvChannel", so either name
        // selects the channels button.
        tvChannels.setSelected(name.startsWith(TAB_TV_SINGLE_CHANNEL));
        if (name.equals(TAB_TV_CHANNELS)) {
            tvChannels.setSelected(true);
            // Only channels, recommendations and scheduled set a bar title here; for the timeline
            // and single channels markTab leaves the title unchanged.
            setBarTitle(getString(R.string.tv_bar_short_title) + " " + getString(R.string.tv_menu_channels));

        }
        if (TAB_TV_RECOMMENDATIONS.equals(name)) {
            tvRecommendations.setSelected(true);
            setBarTitle(getString(R.string.tv_bar_short_title) + " " + getString(R.string.tv_menu_recommended));
        } else {
            tvRecommendations.setSelected(false);
        }
        if (TAB_TV_SCHEDULED.equals(name)) {
            setBarTitle(getString(R.string.tv_bar_short_title) + " " + getString(R.string.tv_menu_scheduled));
            tvScheduled.setSelected(true);
        } else {
            tvScheduled.setSelected(false);
        }
    }

    void initUI() {
        setContentView(R.layout.tv_tabs_activity);
        // This general title stays until markTab replaces it.
        setBarTitle(R.string.tv_bar_title);
        // and prepare menu
        tvRecommendations = findViewById(R.id.tvRecommendations);
        tvTimeline = findViewById(R.id.tvTimeline);
        tvChannels = findViewById(R.id.tvChannels);
        tvScheduled = findViewById(R.id.tvScheduled);

        tvRecommendations.setOnClickListener(this);
        tvTimeline.setOnClickListener(this);
        tvScheduled.setOnClickListener(this);
        tvChannels.setOnClickListener(this);
    }

    protected Long[] getFavoriteChannelIds() {
        try {
            List<Long> ids = UserDataUtil.getUserFavoriteTvChannelIds(UserSession.getCurrentUserId());
            return ids.toArray(new Long[ids.size()]);
        } catch (SQLException ex) {
            ex.printStackTrace();
            // A database error is printed and rethrown unchecked, so creating the timeline tab
            // fails instead of showing it without channels.
            throw new RuntimeException(ex);
        }
    }

}
