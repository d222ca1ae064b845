/*
 * Shows recommended TV seances as thumbnail rows carrying a scheduling toggle and the user's
 * want-to-see level for the seance's film. Levels live in a film-id map built from
 * UserFilmWantToSee records, changed one film at a time by updateUserWantToSee. Scheduled ids live
 * in the base class set. swapData replaces levels, ids and rows together, and schedule toggles go
 * to the save helper.
 */
package com.sytanor.android.tv.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.data.db.TvSeanceRecommendation;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.tv.notifications.TvNotificationSaveHelper;
import com.sytanor.android.tv.view.TvSeanceScheduleRequestListener;
import com.sytanor.android.tv.view.TvSeanceWithThumbView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TvSeanceRecommendationAdapter extends TvSeanceBaseAdapter<TvSeanceRecommendation>
        implements TvSeanceScheduleRequestListener<TvSeanceRecommendation> {

    /**
     * Set by the constructor and by swapData through getUserFilmWantToSeeLevels, which returns a
     * map even for a null list.
     */
    Map<Long, Integer> userFilmWantToSeeLevels;

    public TvSeanceRecommendationAdapter(TvNotificationSaveHelper saveHelper) {
        this(saveHelper, null, null, null);
    }

    public TvSeanceRecommendationAdapter(TvNotificationSaveHelper saveHelper,
            ArrayList<TvSeanceRecommendation> tvSeanceRecommendations,
            List<UserFilmWantToSee> userWantToSeeLevels, Collection<Long> userSeances) {
        super(saveHelper, tvSeanceRecommendations);
        userFilmWantToSeeLevels = getUserFilmWantToSeeLevels(userWantToSeeLevels);
        setSeanceIds(userSeances == null ? new HashSet<Long>() : new HashSet<>(userSeances));
    }

    @Override public View getView(int position, View convertView, ViewGroup root) {
        @SuppressWarnings("unchecked")
        TvSeanceWithThumbView<TvSeanceRecommendation> seanceView =
                (TvSeanceWithThumbView<TvSeanceRecommendation>) convertView;
        // A recycled view already has this adapter as listener, so only a new view gets it.
        if (convertView == null) {
            seanceView = TvSeanceWithThumbView.inflateInstance(root);
            seanceView.setOnTvSeanceNotificationChangeListener(this);
        }
        TvSeanceRecommendation seance = getItem(position);
        seanceView.setSeance(seance);
        if (seance != null) {
            if (!isScheduleEnabled(seance.getTvSeanceId(), seance.timestamp)) {
                seanceView.enableScheduling(false);
            } else {
                seanceView.enableScheduling(true);
                seanceView.markSeanceNotification(
                        isSeanceScheduled(seance.getTvSeanceId(), seance.timestamp));
            }
            // Passes null when the seance has no film or the film is missing from the map, where
            // TvScheduleNotificationAdapter passes 0.
            seanceView.setWantToSeeLevel(userFilmWantToSeeLevels == null || seance.filmId == null ?
                    null : userFilmWantToSeeLevels.get(seance.filmId));
        }
        return seanceView;
    }

    public void swapData(List<TvSeanceRecommendation> recommendations,
            List<UserFilmWantToSee> userFilmWantToSees, Collection<Long> userSeances) {
        // Levels and ids are rebuilt before the rows are swapped, so rows drawn for the new list
        // read the new state.
        userFilmWantToSeeLevels = getUserFilmWantToSeeLevels(userFilmWantToSees);
        setSeanceIds(userSeances == null ? new HashSet<Long>() : new HashSet<>(userSeances));
        swapData(recommendations);
    }

    @Override public void onTvSeanceScheduleRequest(TvSeanceRecommendation seance,
            boolean scheduleOn) {
        if (scheduleOn) {
            // Scheduling builds a full notification from the recommendation, while unscheduling
            // needs only tvSeanceId.
            getSaveHelper().add(TvScheduleNotification.as(seance));
        } else {
            getSaveHelper().remove(seance.tvSeanceId);
        }
    }

    Map<Long, Integer> getUserFilmWantToSeeLevels(List<UserFilmWantToSee> userFilmWantToSees) {
        Map<Long, Integer> filmLevels = new HashMap<>();
        if (userFilmWantToSees != null) {
            for (UserFilmWantToSee uWtsObj : userFilmWantToSees) {
                // Duplicate film ids keep the last record's level. For example, levels 1 then 3
                // for film 7 leave film 7 mapped to 3.
                filmLevels.put(uWtsObj.filmId, uWtsObj.level);
            }
        }
        return filmLevels;
    }

    public void updateUserWantToSee(long filmId, int level, boolean notifyDataSetChanged) {
        // Adds or overwrites the film's level. With notifyDataSetChanged false, rows show the new
        // level only on a later refresh.
        userFilmWantToSeeLevels.put(filmId, level);
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }
}
