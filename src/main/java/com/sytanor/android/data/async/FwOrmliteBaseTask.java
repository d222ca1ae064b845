package com.sytanor.android.data.async;

import android.os.AsyncTask;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteHelperAction;
import com.sytanor.android.data.OrmLiteTemplate;

import java.sql.SQLException;

/**
 * Base async task for orm queries. Into {@link #runQuery} you should place
 * desired helper action to run (the helper is passed in, so you won't have to
 * request it). Its result is passed to {@link #afterQuery} on the UI thread.
 * </p>
 * So the data flow is:
 * <ul>
 * <li>runQuery - run the action that will produce the result
 * <li>
 * afterQuery - use the query result and act on it in the UI thread (regular
 * AsyncTask paradigm)
 * </ul>
 * </p>
 * 
 *
 * @param <R> result type which will be returned from runQuery() in the
 *            background thread, acted upon in afterQuery() in UI thread
 */
public abstract class FwOrmliteBaseTask<R> extends AsyncTask<Void, Void, R> {

    /**
     * Runs on the worker thread with the helper supplied by OrmLiteTemplate, so subclasses never
     * fetch it themselves.
     */
    protected abstract R runQuery(FwOrmLiteHelper helper) throws SQLException;

    /**
     * Runs on the UI thread. AsyncTask skips it when the task was cancelled, so it never sees a
     * cancelled query's result.
     */
    protected abstract void afterQuery(R result);

    @Override
    protected void onPostExecute(R _result) {
        this.afterQuery(_result);
    }

    @Override
    protected R doInBackground(Void... params) {
        // The template owns getting the helper for the duration of runQuery.
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<R>() {
            @Override
            public R doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                return runQuery(helper);
            }
        });
    }

}
