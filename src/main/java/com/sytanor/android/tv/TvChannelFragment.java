/*
 * Shows the merged schedule of a set of channels for one broadcast day. load reads notification
 * seance ids and the channels for tvChannelIds in a background database task. displayChannes then
 * stores the channels, picks the start day if none is set, and starts loadHelper. Each loadHelper
 * round requests the selectable days plus the schedules of up to ten channels still queued in
 * tvChannelsToLoad, and collects the results per channel in tvSchedule. Rounds repeat until the
 * queue is empty; then all seances are merged, sorted by time and handed to the adapter. Text
 * filtering reruns through the adapter's filter, and the empty view names the active type filters.
 */
package com.sytanor.android.tv;

import android.text.TextUtils;
import android.view.View;
import android.widget.Filter;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetTvSchedule;
import com.sytanor.android.api.methods.get.GetTvScheduleDays;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.data.db.TvSeance;
import com.sytanor.android.tv.adapter.TvSeanceAdapter;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.TvUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TvChannelFragment extends TvAbstractFragment implements Filter.FilterListener {
    private Long[]                            tvChannelIds         = null;
    /**
     * Queue of channels not yet requested: prepareMethods removes each channel it adds a call for,
     * and onAllReturned starts another round until the queue is empty.
     */
    private LinkedList<TvChannel>             tvChannelsToLoad;
    private List<Long>                        notificationSeanceIds= null;
    private List<TvChannel>                   tvChannelList        = null;
    /**
     * Seances per channel id, gathered across rounds; it is cleared after display and before each
     * new start of loadHelper.
     */
    private Map<Long, List<TvSeance>>         tvSchedule           = new HashMap<Long, List<TvSeance>>();

    final TvSeanceAdapter                     adapter              = new TvSeanceAdapter(notificationSaveHelper);
    TvToolbarListener                         toolbarListener      = new TvToolbarListener(this);

    final ApiLoadHelperWithMessage            loadHelper           = new ApiLoadHelperWithMessage() {

                                                                       @SuppressWarnings("unchecked")
                                                                       @Override
                                                                       protected ApiMethodCall<?>[] prepareMethods() {
                                                                           /*
                                                                            * We need to prepare method calls, using knowledge that we need data of all tv channels, so
                                                                            * first we try to obtain only list of possible display days, and then we try to load some
                                                                            * tv channels.
                                                                            */
                                                                           List<ApiMethodCall<?>> cals = new ArrayList<>();
                                                                           // The offset counts how many calendar days back the
                                                                           // running broadcast day may reach, given the
                                                                           // earliest channel starting hour.
                                                                           int dayScheduleOffset = calculateDayScheduleOffsetForSelectedChannels(Calendar
                                                                                   .getInstance());
                                                                           // The day-list request is added in every round with
                                                                           // the negated offset, so the selector's days come
                                                                           // back alongside each batch of channels.
                                                                           cals.add(new GetTvScheduleDays(-dayScheduleOffset));
                                                                           int i = 0;
                                                                           final Iterator<TvChannel> ti = tvChannelsToLoad.iterator();
                                                                           // The i++ < 10 check caps each round at ten channel
                                                                           // requests, so 25 channels take three rounds of 10,
                                                                           // 10 and 5. Removing through the iterator drops each
                                                                           // requested channel from the queue.
                                                                           while (ti.hasNext() && i++ < 10) {
                                                                               cals.add(new GetTvSchedule(ti.next(), getDay()));
                                                                               ti.remove();
                                                                           }
                                                                           return cals.toArray(new ApiMethodCall<?>[cals.size()]);
                                                                       }

                                                                       @SuppressWarnings("unchecked")
                                                                       @Override
                                                                       public void onMethodReturn(final ApiMethodCall<?> method) {
                                                                           super.onMethodReturn(method);
                                                                           // Calls that report no update needed are skipped, so
                                                                           // the day selector and the existing tvSchedule
                                                                           // entries stay as they are.
                                                                           if (method.isSuccess() && method.getStatus() != ApiMethodCall.STATUS_SUCCESS_NO_UPDATE_NEEDED) {
                                                                               if (method instanceof GetTvScheduleDays && method.isSuccess()) {
                                                                                   final GetTvScheduleDays m = (GetTvScheduleDays) method;
                                                                                   daySelect.setPossibleDays(m.getCachedResult());
                                                                                   if (getDay() != null) {
                                                                                       // Reapplies the current day to the selector after
                                                                                       // its list of possible days has been replaced.
                                                                                       daySelect.setDay(getDay(), false);
                                                                                   }
                                                                               }

                                                                               if (method instanceof GetTvSchedule) {
                                                                                   final GetTvSchedule m = (GetTvSchedule) method;
                                                                                   TvSeance[] result = m.getCachedResult();
                                                                                   // A null result is stored as an empty list, so the
                                                                                   // channel still gets an entry and displaySchedule
                                                                                   // can add it without a null check.
                                                                                   if (result == null) {
                                                                                       result = new TvSeance[0];
                                                                                   }
                                                                                   tvSchedule.put(m.channelId, Arrays.asList(result));
                                                                               }
                                                                           }
                                                                       }

                                                                       @Override
                                                                       protected void onExpiredDataAvailable(final ApiMethodCall<?>[] successMethods,
                                                                               final ApiMethodCall<?>[] failureMethods) {
                                                                           Log.d("Schedule", "show expired schedule");
                                                                           // Expired data is shown only when some channel
                                                                           // already has seances, so an empty result does not
                                                                           // replace what is on screen.
                                                                           if (hasAtLeastOneSeance(tvSchedule)) {
                                                                               displaySchedule(tvSchedule);
                                                                           }
                                                                       }

                                                                       @Override
                                                                       public void onAllReturned(final ApiMethodCall<?>[] successMethods,
                                                                               final ApiMethodCall<?>[] failureMethods) {
                                                                           Log.d("Schedule", "show fresh schedule");
                                                                           // Display waits for the last round because
                                                                           // tvSchedule gathers results across rounds; it is
                                                                           // cleared afterwards so the next load starts empty.
                                                                           if (tvChannelsToLoad.isEmpty()) {
                                                                               clearActivityLoadingDialog();
                                                                               displaySchedule(tvSchedule);
                                                                               tvSchedule.clear();
                                                                           } else {
                                                                               // continue loading
                                                                               this.start(getApiClientActivity());
                                                                           }
                                                                           // Failed calls of this round raise a retry dialog
                                                                           // whether or not loading continues.
                                                                           if (failureMethods.length > 0) {
                                                                               activity.showRetryLoadDialog(retryLoadClickListener, failureMethods);
                                                                           }
                                                                       }
                                                                   };

    /**
     * LifeCycle
     */

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();
        ((SytanorCommonMenuActivity) getApiClientActivity()).getTitleBarFragment().setSearchButton(toolbarListener);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        ((SytanorCommonMenuActivity) getApiClientActivity()).getTitleBarFragment().resetSearchButton();
        super.onStop();
    }

    /**
     * Getters/Setters
     */

    public Long[] getTvChannelIds() {
        return this.tvChannelIds;
    }

    public void setTvChannelIds(final Long[] tvChannelIds) {
        this.tvChannelIds = tvChannelIds;
    }

    /**
     * @return true when tvSchedule contains at least one {@link TvSeance}
     */
    private boolean hasAtLeastOneSeance(final Map<Long, List<TvSeance>> tvSchedule) {
        // A null map, an empty map, or one holding only null or empty lists all give false.
        boolean found = false;
        if (tvSchedule != null && !tvSchedule.isEmpty()) {
            for (final List<TvSeance> tvSeances : tvSchedule.values()) {
                if (tvSeances != null && !tvSeances.isEmpty()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Moves the passed Calendar back one day plus the earliest starting hour, and returns how many
     * days of the month that crosses. At 03:00 on the 10th with starting hour 5 the date becomes
     * 22:00 on the 8th, giving 2. At 12:00 on the 10th it becomes 07:00 on the 9th, giving 1.
     */
    int calculateDayScheduleOffsetForSelectedChannels(final Calendar currentDate) {
        int minStartingHour = getStartingHour();

        final int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
        currentDate.add(Calendar.DAY_OF_MONTH, -1);
        currentDate.add(Calendar.HOUR_OF_DAY, -minStartingHour);
        final int previousEmissionDay = currentDate.get(Calendar.DAY_OF_MONTH);

        int offset = currentDay - previousEmissionDay;
        // the previous emission day fell into the previous month
        if (offset < 0) {
            // At 03:00 on the 1st after a 30-day month the earlier date is the 29th, so 1 - 29 =
            // -28, plus the 30 days of that month gives 2.
            offset += currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        return offset;
    }

    @Override
    public TvSeanceAdapter getAdapter() {
        return this.adapter;
    }

        @Override
        public synchronized void onDestroyView() {
            // Stops pending API calls and database tasks before the base class unregisters its
            // receivers.
            this.loadHelper.stop();
            cancelOrmliteTasks();
            super.onDestroyView();
        }

    @Override
    protected void load() {
        // Cancels any earlier database task and empties the list before querying, so rows from an
        // earlier load do not remain.
        cancelOrmliteTasks();
        getAdapter().swapData(new ArrayList());
        this.getOrCreateOrmliteTaskManager().runTask(0, new FwOrmliteTask<List<TvChannel>>() {

            @Override
            protected List<TvChannel> runQuery(final FwOrmLiteHelper helper) throws SQLException {
                setNotificationSeanceIds(TvUtil.getTvScheduleNotificationSeanceIds());
                // A null or empty id array yields an empty channel list, which then hides the day
                // selector.
                return (getTvChannelIds() == null || getTvChannelIds().length == 0) ? new ArrayList<TvChannel>() : new ArrayList<TvChannel>(
                        TvUtil.getTvChannelsByIds(Arrays.asList(getTvChannelIds())).values());
            }

            @Override
            protected void afterQuery(final List<TvChannel> result) {
                displayChannes(result);
            }
        });
    }

    protected void displayChannes(final List<TvChannel> channels) {
        // The channel list must be stored before getStartDay runs, since getStartingHour reads it.
        // Without an activity no schedule is loaded, but the selector's visibility is still set.
        setTvChannelList(channels);
        if (getApiClientActivity() != null) {
            getApiClientActivity().setBarTitle(getBarTitle(channels));
            if (getDay() == null) {
                setDay(getStartDay());
            }
            loadTvSchedule();
        }
        if (channels == null || channels.size() == 0) {
            daySelect.setVisibility(View.GONE);
        } else {
            daySelect.setVisibility(View.VISIBLE);
        }
    }

    protected void loadTvSchedule() {
        // Stops the previous round and clears the gathered seances before starting, so results for
        // two days are never mixed, and shows a loading message in the empty view in the meantime.
        cancelOrmliteTasks();
        loadHelper.stop();
        tvSchedule.clear();
        loadHelper.start(getApiClientActivity());
        updateEmptyView(getString(R.string.dialog_loading));
    }

    protected void displaySchedule(final Map<Long, List<TvSeance>> tvSchedule) {
        final ArrayList<TvSeance> seances = new ArrayList<TvSeance>();
        for (final List<TvSeance> list : tvSchedule.values()) {
            seances.addAll(list);
        }

        // Orders by ascending start timestamp with nulls first, which getNowPlayingItem relies on.
        // Taking the sign of the long difference instead of casting it avoids int overflow.
        Collections.sort(seances, new Comparator<TvSeance>() {

            @Override
            public int compare(final TvSeance lhs, final TvSeance rhs) {
                int r = 0;
                if (lhs == rhs) {
                    r = 0;
                } else if (rhs == null) {
                    r = 1;
                } else if (lhs == null) {
                    r = -1;
                } else {
                    final long diff = lhs.timestamp - rhs.timestamp;
                    r = (diff == 0) ? 0 : (diff < 0) ? -1 : 1;
                }
                return r;
            }
        });

        Log.d("TV", "displaySchedule (" + getDay().toFormatedString() + ":" + seances.size() + ")");
        // After new data is swapped in, an active filter is run again and its callback updates the
        // empty view; otherwise the view is updated directly from the count.
        getAdapter().swapData(seances, notificationSeanceIds);
        // filter again to update the displayed items
        if (getAdapter().getLastFilterConstraint() != null) {
            getAdapter().getFilter().filter(getAdapter().getLastFilterConstraint(), this);
        } else {
            updateEmptyView(getAdapter().getCount());
        }
        // Scroll to current playing item
        selectNowPlaying();
    }


    protected void setNotificationSeanceIds(final List<Long> notificationSeanceIds) {
        this.notificationSeanceIds = notificationSeanceIds;
    }

    protected void setTvChannelList(final List<TvChannel> tvChannelList) {
        this.tvChannelList = tvChannelList;
        // Copies the channels into a fresh queue, so each call restarts schedule loading from
        // every channel.
        this.tvChannelsToLoad = new LinkedList<TvChannel>(tvChannelList);
    }

    @Override
    protected int getStartingHour() {
        // Uses the earliest dayStartHour among the channels, so channels starting at 6 and 4 give
        // 4. -1 marks that no channel has been seen yet, and with no channels the default of 5
        // applies.
        int minStartHour;
        if (this.tvChannelList == null || this.tvChannelList.size() == 0) {
            minStartHour = DEFAULT_DAY_STARTING_HOUR;
        } else {
            minStartHour = -1;
            for (final TvChannel ch : this.tvChannelList) {
                if (minStartHour == -1 || ch.dayStartHour < minStartHour) {
                    minStartHour = ch.dayStartHour;
                }
            }
        }
        return minStartHour;
    }

    /**
     * Filtering
     */

    public void setFilter(CharSequence constraint) {
        // An empty constraint becomes null, which displaySchedule treats as no active filter.
        if (constraint.length() <= 0) {
            constraint = null;
        }
        getAdapter().getFilter().filter(constraint, this);
    }

    public CharSequence getFilter() {
        return getAdapter().getLastFilterConstraint();
    }

    @Override
    public void onFilterComplete(final int count) {
        // Filtering changes which rows exist, so the empty view and the scroll to the now-playing
        // row are refreshed.
        updateEmptyView(count);
        // Scroll to current playing item
        selectNowPlaying();
    }

    /**
     * Builds a phrase from the type filters checked by the codes 'F', 'S' and 'C'. None gives null
     * and one gives its name alone. Two are passed to join_and. With three, the first two are
     * joined by a comma and passed to join_and together with the third.
     */
    private String getFilterTypesDescr() {
        List<String> s = new ArrayList<String>();
        if (adapter.hasFilterContraint('F')) {
            s.add(StringUtil.getString(R.string.dummy_text_tv_filters_film));
        }
        if (adapter.hasFilterContraint('S')) {
            s.add(StringUtil.getString(R.string.dummy_text_tv_filters_serial));
        }
        if (adapter.hasFilterContraint('C')) {
            s.add(StringUtil.getString(R.string.dummy_text_tv_filters_sport));
        }

        String descr;
        final int size = s.size();
        if (size == 0) {
            descr = null;
        } else if (size == 1) {
            descr = s.get(0);
        } else if (size == 2) {
            descr = StringUtil.getString(R.string.join_and, s.get(0), s.get(1));
        } else {
            int last = size - 1;
            descr = StringUtil.getString(R.string.join_and, TextUtils.join(", ", s.subList(0, last)), s.get(last));
        }
        return descr;
    }

    void updateEmptyView(int count) {
        // -1 means use the adapter's current count; the empty view text changes only when the
        // count is zero.
        if (count == -1) {
            count = adapter.getCount();
        }
        if (count == 0) {
            updateEmptyView(getEmptyTitle());
        }
    }

    /**
     * Without any type filter the dummy_text_tv_all string is used; otherwise the filter phrase is
     * inserted into dummy_text_tv_filters.
     */
    private String getEmptyTitle() {
        String typeDescr = getFilterTypesDescr();
        return (typeDescr == null) ? StringUtil.getString(R.string.dummy_text_tv_all) : StringUtil.getString(R.string.dummy_text_tv_filters, typeDescr);
    }

    protected String getBarTitle(final List<TvChannel> channels) {
        // Only the first channel's name is appended to the short title, even when several channels
        // are shown.
        return (channels == null || channels.size() <= 0) ? StringUtil.getString(R.string.tv_bar_short_title) : StringUtil.getString(R.string.tv_bar_short_title)
                + " " + channels.get(0).name;
    }

    protected void updateEmptyView(final String emptyTitle) {
        ViewUtils.updateEmptyView(vEmptyView, emptyTitle, "", R.drawable.dummy_icon_tv);
    }

}
