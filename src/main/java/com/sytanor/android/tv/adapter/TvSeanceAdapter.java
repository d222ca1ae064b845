/*
 * Lists TV seances with scheduling toggles and a type filter for films, serials and sport.
 * Scheduling is enabled only for future seances, and a row is marked when its id is in the user's
 * set kept by the base class. The filter keeps the full list in filterBackupData while data holds
 * the visible subset. The last constraint is remembered and reapplied after data is added or
 * swapped, so a chosen filter survives reloads. Toggling a row adds or removes a notification
 * through the shared save helper.
 */
package com.sytanor.android.tv.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.data.db.TvSeance;
import com.sytanor.android.tv.notifications.TvNotificationSaveHelper;
import com.sytanor.android.tv.view.TvSeanceScheduleRequestListener;
import com.sytanor.android.tv.view.TvSeanceView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class TvSeanceAdapter extends TvSeanceBaseAdapter<TvSeance> implements Filterable,
        TvSeanceScheduleRequestListener<TvSeance> {

    /**
     * Filter constraints are strings of these letters in any order. For example, "FS" shows films
     * and serials, and any other characters are ignored.
     */
    public static final char FILTER_FILM = 'F';
    public static final char FILTER_SERIAL = 'S';
    public static final char FILTER_SPORT = 'C';

    private Filter filter;
    /** Unfiltered data, used by the {@link Filter} of this Adapter */
    private List<TvSeance> filterBackupData;
    /**
     * Set only by publishResults. While it is null, added or swapped data is shown unfiltered.
     */
    private CharSequence lastConstraint = null;
    /**
     * Applied to every row in getView. setChannelInfoVisible does not notify, so visible rows
     * change only on their next redraw.
     */
    boolean channelInfoVisible = false;

    public TvSeanceAdapter(TvNotificationSaveHelper saveHelper) {
        this(saveHelper, null, null);
    }

    public TvSeanceAdapter(TvNotificationSaveHelper saveHelper, List<TvSeance> list,
            Collection<Long> userSeances) {
        super(saveHelper, list);
        filterBackupData = list;
        setSeanceIds(
                userSeances == null ? new HashSet<Long>() : new HashSet<>(userSeances));
        if (lastConstraint != null) {
            getFilter().filter(lastConstraint);
        }
    }

    /**
     * True when the last published constraint contains c. For example, 'S' is true after filtering
     * with "FS" and 'C' is false.
     */
    public boolean hasFilterContraint(char c) {
        return lastConstraint != null && TextUtils.indexOf(lastConstraint, c) > -1;
    }

    public CharSequence getLastFilterConstraint() {
        return lastConstraint;
    }

    @Override public View getView(int position, View convertView, ViewGroup root) {
        TvSeanceView seanceView = (TvSeanceView) convertView;
        if (seanceView == null) {
            seanceView = TvSeanceView.inflateInstance(root);
            seanceView.setOnTvSeanceNotificationChangeListener(this);
        }
        TvSeance seance = getItem(position);
        seanceView.setSeance(seance);
        seanceView.setChannelInfoVisible(channelInfoVisible);
        if (seance != null) {
            // Past seances get the toggle disabled and no mark. Only enabled rows are marked or
            // unmarked by the user's id set.
            if (!isScheduleEnabled(seance.getId(), seance.timestamp)) {
                seanceView.enableScheduling(false);
            } else {
                seanceView.enableScheduling(true);
                seanceView.markSeanceNotification(
                        isSeanceScheduled(seance.getId(), seance.timestamp));
            }
        }
        return seanceView;
    }

    @Override public void addData(List<TvSeance> list) {
        // While a filter shows a subset, the new rows also join the unfiltered list that the
        // filter below reads.
        if (filterBackupData != null && filterBackupData != data) {
            filterBackupData.addAll(list);
        }
        super.addData(list);
        // Android's Filter runs performFiltering on a worker thread and publishes later. Until
        // then the list shows whatever super.addData produced.
        if (lastConstraint != null) {
            getFilter().filter(lastConstraint);
        }
    }

    @Override public void swapData(List<TvSeance> list) {
        super.swapData(list);
        // The new list becomes the unfiltered source, so later filter passes read it rather than
        // the old list.
        filterBackupData = list;
    }

    public void swapData(List<TvSeance> tvSeances, Collection<Long> userSeances) {
        // The user's ids are copied into a fresh set before the rows change, so scheduled marks
        // match the new seances. Refiltering afterwards narrows the new list to the remembered
        // types.
        setSeanceIds(userSeances == null ? new HashSet<Long>() : new HashSet<>(userSeances));
        swapData(tvSeances);
        if (lastConstraint != null) {
            getFilter().filter(lastConstraint);
        }
    }

    @Override public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override protected void publishResults(CharSequence constraint,
                        FilterResults results) {
                    // Android's Filter delivers results on the UI thread, so data and
                    // lastConstraint change there.
                    lastConstraint = constraint;
                    // A null result shows filterBackupData unchanged. For example, "X" or an empty
                    // constraint restores the full list.
                    data = results == null ? filterBackupData : (List<TvSeance>) results.values;
                    notifyDataSetChanged();
                }

                @Override protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oResults = null;
                    // Example: with constraint "FC" the loop sets bFilms and bSport. Only seances
                    // of type 1 or 3 are then copied into the result.
                    if (filterBackupData != null && constraint != null && constraint.length() != 0) {
						/* parse the input */
                        char c;
                        boolean bFilms = false, bSerials = false, bSport = false;
                        String sFilter = constraint.toString();
                        for (int i = 0; i < sFilter.length(); i++) {
                            c = sFilter.charAt(i);
                            if (c == FILTER_FILM) {
                                bFilms = true;
                            } else if (c == FILTER_SERIAL) {
                                bSerials = true;
                            } else if (c == FILTER_SPORT) {
                                bSport = true;
                            }
                        }
                        // A constraint with none of the three letters clears filtering rather than
                        // showing an empty list.
                        if (!bFilms && !bSerials && !bSport) {
                            return oResults;
                        }
                        List<TvSeance> oList = new ArrayList<>();
                        // seance types: 1 - film, 2 - serial, 3 - sport
                        for (TvSeance oS : filterBackupData) {
                            // seanceType 1, 2 and 3 answer to the F, S and C flags. Seances of any
                            // other type are dropped whenever a filter is active.
                            if ((bFilms && oS.seanceType == 1)
                                    || (bSerials && oS.seanceType == 2)
                                    || (bSport && oS.seanceType == 3)) {
                                oList.add(oS);
                            }
                        }
                        oResults = new FilterResults();
                        oResults.values = oList;
                        oResults.count = oList.size();
                    }
                    return oResults;
                }
            };
        }
        return filter;
    }

    public void setChannelInfoVisible(boolean visible) {
        channelInfoVisible = visible;
    }

    @Override
    public void onTvSeanceScheduleRequest(TvSeance seance, boolean scheduleOn) {
        if (scheduleOn) {
            getSaveHelper().add(TvScheduleNotification.as(seance));
        } else {
            // Unscheduling needs only the seance id, while scheduling turns the seance into a full
            // notification record.
            getSaveHelper().remove(seance.tvSeanceId);
        }
    }
}
