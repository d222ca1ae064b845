/*
 * Adapts schedule notifications, grouped under string section keys, into a list where each key
 * becomes a subhead text view and each notification a seance row with a thumbnail. Each row shows
 * whether its notification still lies in the future and the user's want-to-see level for the film.
 * That level is read from a film-id map given through setWtsLevels. The adapter is also each row's
 * schedule-change listener, though the request method is not implemented here. As a dialog cancel
 * listener, it cancels any pending save action.
 */
package com.sytanor.android.tv.adapter;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.api.connection.CancellableAction;
import com.sytanor.android.common.adapter.MapAdapter;
import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.tv.view.TvSeanceScheduleRequestListener;
import com.sytanor.android.tv.view.TvSeanceWithThumbView;
import com.sytanor.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class TvScheduleNotificationAdapter
        extends MapAdapter<String, TvScheduleNotification>
        implements TvSeanceScheduleRequestListener<TvScheduleNotification>,
        DialogInterface.OnCancelListener {
    private CancellableAction lastSaveAction;
    private HashMap<Long, Integer> wtsLevels;

    public TvScheduleNotificationAdapter(Map<String, ArrayList<TvScheduleNotification>> map) {
        super(map);
    }

    public TvScheduleNotificationAdapter() {
        this(null);
    }

    @Override protected View getListItemView(int position, View convertView, ViewGroup root) {
        @SuppressWarnings("unchecked")
        TvSeanceWithThumbView<TvScheduleNotification> seanceView =
                (TvSeanceWithThumbView<TvScheduleNotification>) convertView;
        // Recycled rows already carry this adapter as listener, so only newly inflated rows get it
        // set.
        if (seanceView == null) {
            seanceView = TvSeanceWithThumbView.inflateInstance(root);
            seanceView.setOnTvSeanceNotificationChangeListener(this);
        }
        TvScheduleNotification seance = (TvScheduleNotification) getItem(position);
        seanceView.setSeance(seance);
        if (seance != null) {
            // Marked only while the scheduled time is still ahead of the current clock, so past
            // notifications show unmarked.
            seanceView.markSeanceNotification(seance.timestamp > System.currentTimeMillis());
            // A row without a film id shows level 0, the same as a film absent from the map.
            // getWtsLevel reads wtsLevels, so setWtsLevels must run before rows with film ids are
            // drawn.
            int wtsLevel = seance.filmId == null ? 0 : getWtsLevel(seance.filmId);
            seanceView.setWantToSeeLevel(wtsLevel);
        }
        return seanceView;
    }

    @Override protected View getHeaderView(int position, View convertView, ViewGroup root) {
        TextView headerView = convertView == null ?
                (TextView) ViewUtils.createBaseSubHead(root) : (TextView) convertView;
        // At header positions getItem is cast to String, the section key, and shown as the subhead
        // text.
        headerView.setText((String) getItem(position));
        return headerView;
    }

    @Override public void onCancel(DialogInterface dialog) {
        maybeClearLastSaveAction();
    }

    public void maybeClearLastSaveAction() {
        if (lastSaveAction != null) {
            // An action that is no longer alive is only dropped, not cancelled. The field is
            // cleared in both cases, so a second call does nothing.
            if (lastSaveAction.isNotDead()) {
                lastSaveAction.cancel();
            }
            lastSaveAction = null;
        }
    }

    int getWtsLevel(long filmId) {
        Integer level = wtsLevels.get(filmId);
        return level == null ? 0 : level;
    }

    public void setWtsLevels(HashMap<Long, Integer> wtsLevels) {
        this.wtsLevels = wtsLevels;
    }
}
