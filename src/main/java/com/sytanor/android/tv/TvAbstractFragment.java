/*
 * Base list screen for one day of a television schedule: it inflates a list with an empty view and
 * a day selector, and leaves the adapter and the fetching (getAdapter, load) to subclasses.
 * Picking a day stores it, empties the adapter and calls load again, and login or logout
 * broadcasts also trigger load. Notification broadcasts update the adapter and the marker on the
 * matching row. The receivers and the notification helper are registered in onActivityCreated,
 * which also does the first load, and are unregistered in onDestroyView, so those two methods must
 * stay paired. A broadcast day begins at a starting hour rather than at midnight, which decides
 * whether the list scrolls to the item now playing.
 */
package com.sytanor.android.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.common.LoginLogoutReceiver;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.TvSeanceInfo;
import com.sytanor.android.tv.adapter.TvSeanceBaseAdapter;
import com.sytanor.android.tv.notifications.TvNotificationSaveHelper;
import com.sytanor.android.tv.notifications.TvNotificationSaveReceiver;
import com.sytanor.android.tv.view.AbstractTvSeanceView;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class TvAbstractFragment extends ApiClientFragment {
    /**
     * Hour at which a broadcast day is taken to begin; subclasses may return another value from
     * getStartingHour.
     */
    protected static final int                  DEFAULT_DAY_STARTING_HOUR = 5;

    protected View                              vEmptyView                = null;
    protected ListView                          vList;
    protected DaySelectGallery                  daySelect;
    protected SimpleDate                        day;
    protected TvNotificationSaveHelper          notificationSaveHelper    = new TvNotificationSaveHelper();
    /**
     * Forwards set and unset broadcasts to the fragment's own handlers, so a subclass can override
     * them.
     */
    TvNotificationSaveReceiver      notificationSaveReceiver  = new TvNotificationSaveReceiver() {

                                                                  @Override
                                                                  public void onSetNotification(final long tvSeanceId) {
                                                                      TvAbstractFragment.this.onSetNotification(tvSeanceId);
                                                                  }

                                                                  @Override
                                                                  public void onUnsetNotification(final long tvSeanceId) {
                                                                      TvAbstractFragment.this.onUnsetNotification(tvSeanceId);
                                                                  }
                                                              };

    /**
     * Login and logout both re-run load, so the list is rebuilt after either change.
     */
    LoginLogoutReceiver     loginLogoutReceiver       = new LoginLogoutReceiver() {

                                                                  @Override
                                                                  protected void onUserLogout() {
                                                                      load();
                                                                  }

                                                                  @Override
                                                                  protected void onUserLogin() {
                                                                      load();
                                                                  }
                                                              };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.tv_channel_fragment, container, false);
        vEmptyView = root.findViewById(R.id.empty);
        vList = ((ListView) root.findViewById(R.id.listView));
        vList.setAnimationCacheEnabled(true);
        vList.setFastScrollEnabled(true);
        vList.setTextFilterEnabled(true);
        vList.setAdapter(getAdapter());
        vList.setEmptyView(vEmptyView);
        daySelect = ((DaySelectGallery) root.findViewById(R.id.daySelect));
        daySelect.setSelectDayListener(new DaySelectGallery.OnSelectDayListener() {

            @Override
            public void onSelectDay(final SimpleDate day) {
                // The adapter is emptied before load so the previous day's rows are not left on
                // screen while the new day is fetched.
                setDay(day);
                getAdapter().swapData(new ArrayList());
                load();
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        notificationSaveHelper.register(getApiClientActivity());
        getApiClientActivity().registerReceiver(notificationSaveReceiver, TvNotificationSaveReceiver.FILTER);
        getApiClientActivity().registerReceiver(loginLogoutReceiver, LoginLogoutReceiver.getApiFilter());
        this.load();
    }

        /**
         * Unregisters exactly what onActivityCreated registered, before the superclass tears down
         * the view.
         */
        @Override
        public synchronized void onDestroyView() {
            notificationSaveHelper.unregister();
            getApiClientActivity().unregisterReceiver(notificationSaveReceiver);
            getApiClientActivity().unregisterReceiver(loginLogoutReceiver);
            super.onDestroyView();
        }

    public void setDay(final SimpleDate day) {
        this.day = day;
    }

    public SimpleDate getDay() {
        return this.day;
    }

    /**
     * Before the starting hour, the broadcast day is still yesterday. At 03:00 with a starting
     * hour of 5, this returns yesterday's date. At 05:00 or later it returns today.
     */
    protected SimpleDate getStartDay() {
        final Calendar yesterday = Calendar.getInstance();
        final int currentHour = yesterday.get(Calendar.HOUR_OF_DAY);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        return (currentHour < getStartingHour()) ? SimpleDate.fromCalendar(yesterday) : SimpleDate.now();
    }

    protected int getStartingHour() {
        return DEFAULT_DAY_STARTING_HOUR;
    }

    /**
     * Nothing happens on an empty adapter. The list scrolls to the now-playing row only when the
     * shown day is the current broadcast day; for any other day it goes to the top.
     */
    void selectNowPlaying() {
        if (getAdapter().getCount() > 0) {
            final int nowPlayingItem = getNowPlayingItem(Calendar.getInstance().getTimeInMillis());
            if (getDay().equals(getStartDay())) {
                vList.setSelection(nowPlayingItem);
            } else {
                vList.setSelection(0);
            }
        }
    }

    /**
     * Scans from the end for the last item whose timestamp is at or before now, which relies on
     * items sorted by ascending time. With starts at 08:00, 09:00 and 10:00 and now at 09:30 it
     * returns 1; if every item lies in the future it falls back to 0.
     */
    int getNowPlayingItem(final long timestampNow) {
        for (int i = getAdapter().getCount() - 1; i >= 0; i--) {
            if (((TvSeanceInfo) getAdapter().getItem(i)).timestamp <= timestampNow) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Records the id in the adapter, then repaints only the matching visible row rather than
     * refreshing the whole list.
     */
    void onSetNotification(final long tvSeanceId) {
        getAdapter().addSeanceId(tvSeanceId, false);
        this.updateSingleView(tvSeanceId, true);
    }

    protected void onUnsetNotification(final long tvSeanceId) {
        getAdapter().removeSeanceId(tvSeanceId, false);
        this.updateSingleView(tvSeanceId, false);
    }

    /**
     * Checks only the list's currently attached child views, and stops at the first row whose
     * seance has the given id.
     */
    protected void updateSingleView(final long tvSeanceId, final boolean on) {
        AbstractTvSeanceView<?> v;
        for (int i = 0; i < vList.getChildCount(); i++) {
            View child = vList.getChildAt(i);
            if (child instanceof AbstractTvSeanceView) {
                v = (AbstractTvSeanceView<?>) child;
                if (v.getSeance() != null && v.getSeance().getTvSeanceId() == tvSeanceId) {
                    v.markSeanceNotification(on);
                    break;
                }
            }
        }
    }

    public abstract TvSeanceBaseAdapter<? extends TvSeanceInfo> getAdapter();

    protected abstract void load();

}
