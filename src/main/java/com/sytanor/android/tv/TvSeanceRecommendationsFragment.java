/*
 * Shows recommended TV seances for one day, together with a selector of the days that have
 * schedules. load resets the list and runs two API calls through loadHelper: one for the available
 * days and one for the day's recommendations. onMethodReturn fills the day selector and hands the
 * recommendations to displayScheduleRecommendations. That method shows the list at once, then runs
 * a database task that loads the items' channels, the user's want-to-see entries and the seance
 * ids with scheduled notifications, and fills the adapter again. A broadcast receiver keeps
 * want-to-see levels current while the view exists.
 */
package com.sytanor.android.tv;

import android.os.Bundle;
import android.util.Pair;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetTvScheduleDays;
import com.sytanor.android.api.methods.get.GetTvScheduleRecommendations;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.TvSeanceRecommendation;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.tv.adapter.TvSeanceRecommendationAdapter;
import com.sytanor.android.user.EmptyFilmVoteReceiver;
import com.sytanor.android.user.FilmVoteReceiver;
import com.sytanor.android.util.TvUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TvSeanceRecommendationsFragment extends TvAbstractFragment {

    /**
     * Built at field initialization with the inherited notificationSaveHelper; getAdapter returns
     * this one instance.
     */
    TvSeanceRecommendationAdapter adapter = new TvSeanceRecommendationAdapter(notificationSaveHelper);

    // broadcast receiver which only cares about user want to see change API responses
    FilmVoteReceiver filmVoteReceiver = new EmptyFilmVoteReceiver() {
        // Both overloads forward the film id and the new level to the adapter, whichever form of
        // the broadcast arrives, so the rows update in place without a reload.
        public void onFilmWantToSee(long filmId, long userId, int userWantToSeeLevel) {
            adapter.updateUserWantToSee(filmId, userWantToSeeLevel, true);
        }

        ;

        public void onFilmWantToSee(UserFilmWantToSee userWantToSee) {
            adapter.updateUserWantToSee(userWantToSee.filmId, userWantToSee.level, true);
        }

        ;

    };

    final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {

        @Override
        public void onMethodReturn(ApiMethodCall<?> method) {
            // Failed calls and calls reporting STATUS_SUCCESS_NO_UPDATE_NEEDED change nothing
            // here, so the list and the day selector keep what they show.
            if (method.isSuccess() && method.getStatus() != ApiMethodCall.STATUS_SUCCESS_NO_UPDATE_NEEDED) {
                if ((method instanceof GetTvScheduleDays) && method.isSuccess()) {
                    // set days for select list
                    GetTvScheduleDays m = (GetTvScheduleDays) method;
                    daySelect.setPossibleDays(m.getCachedResult());
                    // The current day, when set, is selected again in the replaced list of days.
                    if (getDay() != null) {
                        daySelect.setDay(getDay(), false);
                    }
                }

                if (method instanceof GetTvScheduleRecommendations) {
                    // handle recommendations
                    GetTvScheduleRecommendations m = (GetTvScheduleRecommendations) method;
                    // A null result leaves the list as emptied by loadSeanceRecommendations and shows
                    // the empty message.
                    if (m.getCachedResult() != null) {
                        // The API result is an array; Arrays.asList wraps it as the list the
                        // adapter takes.
                        displayScheduleRecommendations(Arrays.asList(m.getCachedResult()));
                    } else {
                        ViewUtils.updateEmptyView(vList.getEmptyView(), msgEmpty, 0, R.drawable.dummy_icon_tv);
                    }
                }
            }
        }

        @Override
        protected ApiMethodCall<?>[] prepareMethods() {
            // getDay() is read when the calls are built, which is why loadSeanceRecommendations
            // sets the day before starting loadHelper.
            return new ApiMethodCall<?>[]{
                    new GetTvScheduleDays(), new GetTvScheduleRecommendations(getDay())
            };
        }
    };

    private static final int msgEmpty = R.string.dummy_text_recommended_films;
    private static final int msgLoading = R.string.dialog_loading_recommended_films;


    @Override
    public TvSeanceRecommendationAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void load() {
        loadSeanceRecommendations();
    }

    protected void displayScheduleRecommendations(List<TvSeanceRecommendation> result) {
        // Cancelling first keeps a database task started for an earlier result from finishing
        // later and overwriting this list.
        cancelOrmliteTasks();
        // show results without waiting db queries
        getAdapter().swapData(result, (List<UserFilmWantToSee>) null, null);

        // load other results
        getOrCreateOrmliteTaskManager().runTask(0, new FwOrmliteTask<Pair<List<UserFilmWantToSee>, List<Long>>>() {
            // Runs in the task manager under task id 0. The channels are loaded for the adapter's
            // current items, which are the result just swapped in.
            @Override
            protected Pair<List<UserFilmWantToSee>, List<Long>> runQuery(FwOrmLiteHelper ormHelper) throws SQLException {
                // load channels
                TvUtil.loadChannels(getAdapter().getData());
                // load want-to-sees
                return new Pair<List<UserFilmWantToSee>, List<Long>>(UserDataUtil.getCurrentUserFilmWantToSees(ormHelper),
                        TvUtil.getTvScheduleNotificationSeanceIds());
            }

            // Passes the same items back in, now with the want-to-see list and the notification
            // seance ids. It then refreshes the rows, replaces the loading view with the empty
            // message and selects the seance playing now.
            @Override
            protected void afterQuery(Pair<List<UserFilmWantToSee>, List<Long>> result) {
                // after reading data, reset adapter again with results, maybe enhanced a little bit
                getAdapter().swapData(getAdapter().getData(), result.first, result.second);
                getAdapter().notifyDataSetChanged();
                ViewUtils.updateEmptyView(vList.getEmptyView(), msgEmpty, 0, R.drawable.dummy_icon_tv);
                selectNowPlaying();
            }
        });
    }


    protected void loadSeanceRecommendations() {
        // default is today
        if (getDay() == null) {
            // Without a day, the fragment's start day is used.
            setDay(getStartDay());
        }

        // The loader message shows while pending database tasks are cancelled and the list is
        // emptied, so nothing from a previous day stays visible during the load.
        ViewUtils.updateEmptyViewLoader(vList.getEmptyView(), msgLoading, true);
        cancelOrmliteTasks();
        adapter.swapData(new ArrayList<TvSeanceRecommendation>());

        // Stopping first drops calls still running for an earlier day before the new ones start.
        loadHelper.stop();
        loadHelper.start(getApiClientActivity());
    }


    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Paired with the unregister in onDestroyView, so the receiver is registered only between
        // these two callbacks.
        getActivity().registerReceiver(filmVoteReceiver, FilmVoteReceiver.getApiFilter());
    }

    @Override
    public synchronized void onDestroyView() {
        // API calls and database tasks are stopped and the receiver is removed before the
        // superclass tears the view down.
        loadHelper.stop();
        cancelOrmliteTasks();
        getActivity().unregisterReceiver(filmVoteReceiver);
        super.onDestroyView();
    }
}
