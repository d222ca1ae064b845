/*
 * Loads short film info for batches of film ids through the API, then reads the resulting films
 * back from the local database, running only one API call at a time. load either sends the call at
 * once or, while apiCallback is set, queues the ids and callback in waitingLoads. Each success,
 * and each failure the user gives up on, calls loadWaiting to start the next queued batch. On
 * success the films are fetched by a managed database task under fetchTaskId; on failure a retry
 * dialog lets the user resend the same batch or give up.
 */
package com.sytanor.android.user;

import android.content.DialogInterface;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class allowing to load new films into the local film repository
 * 
 */
public class FilmsLoader {

    /**
     * Receives the outcome of one load call; it is optional, since load accepts a null callback
     * and then reports nothing.
     */
    public interface Callback {
        void onLoaded(List<Film> loaded);

        void onFailure();
    }

    /**
     * Task id under which the activity runs the database fetch; the same id is used for every
     * batch.
     */
    final int fetchTaskId;

    /**
     * @param activity
     * @param fetchTaskId
     *            task id for fetching loaded films from db
     */
    public FilmsLoader(ApiClientActivity activity, int fetchTaskId) {
        this.activity = activity;
        this.fetchTaskId = fetchTaskId;
    }

    /**
     * @param filmIdsToLoad
     *            films to be fetched
     * @param onLoad
     *            called when all filmIdsToLoad arrays have been loaded (via a single api call)
     * 
     */
    public void load(long[] filmIdsToLoad, Callback onLoad) {
        // A non-null apiCallback marks a call in flight, so this batch waits in FIFO order; e.g.
        // loading [1,2] then [3] sends [1,2] and queues [3] until [1,2] finishes.
        if (apiCallback != null) {
            waitingLoads.add(new Object[] { filmIdsToLoad, onLoad });
        } else {
            activity.getApiServiceConnection().sendMethodsGet(
                    new GetFilmsInfoShort(filmIdsToLoad, apiCallback = new ApiMethodCallback(activity) {
                        @Override
                        public void onMethodReturn(ApiMethodCall<?> method) {
                            // Cleared first, so a retry or queued load started from this return
                            // sends a new call instead of being queued behind itself.
                            apiCallback = null;

                            if (method.isSuccess()) {
                                // Films are read from the local database rather than from the API
                                // response, so the result holds whatever the repository has for
                                // these ids after the call.
                                activity.runManagedTask(fetchTaskId, new FwOrmliteTask<List<Film>>() {

                                    @Override
                                    protected List<Film> runQuery(FwOrmLiteHelper helper) throws SQLException {
                                        return RepertoireUtil.getFilmsForIds(helper, filmIdsToLoad);
                                    }
                                    @Override
                                    protected void afterQuery(List<Film> result) {
                                        if (onLoad != null)
                                            onLoad.onLoaded(result);

                                        // The next batch starts only after the callback has run,
                                        // keeping loads strictly one after another.
                                        loadWaiting();
                                    }
                                });
                            } else {
                                // The positive button resends the same ids and callback; since
                                // apiCallback is now null, the retry goes out at once, ahead of
                                // queued batches. Any other button gives up: the queue moves on
                                // first, then onFailure is reported.
                                activity.showRetryLoadDialog(new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // retry
                                            load(filmIdsToLoad, onLoad);
                                            break;
                                        default:
                                            // fail
                                            loadWaiting();
                                            if (onLoad != null)
                                                onLoad.onFailure();
                                            break;
                                        }

                                    }
                                }, method);
                            }
                        }
                    }));
        }
    }
    /**
     * Takes the oldest queued batch, if there is one, and hands it to load.
     */
    private void loadWaiting() {
        if (waitingLoads.size() > 0) {
            Object[] waiting = waitingLoads.remove(0);

            load((long[]) waiting[0], (Callback) waiting[1]);
        }
    }

    /**
     * clears all pending api loads and cancels the currently executed one
     */
    public void clearApiLoads() {
        // Queued batches are dropped without their callbacks being called; nulling apiCallback
        // lets the next load send immediately.
        waitingLoads.clear();
        if (apiCallback != null) {
            apiCallback.kill();
            apiCallback = null;
        }
    }

    /**
     * Each entry is {long[] ids, Callback}, cast back to these types in loadWaiting.
     */
    protected final ArrayList<Object[]> waitingLoads = new ArrayList<Object[]>();
    protected final ApiClientActivity activity;
    protected ApiMethodCallback apiCallback;

}
