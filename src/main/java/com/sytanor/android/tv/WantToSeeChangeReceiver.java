/*
 * Turns broadcasts about want-to-see API calls into a single onWantToSeeChanged callback for
 * subclasses. An instance is registered with the static FILTER, which names the API return
 * category and the get, add and remove actions. onReceive then decides from the action and the
 * status extra whether the list really changed.
 */
package com.sytanor.android.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytanor.android.api.ApiMethodCall;

/**
 * Reacts to the broadcasts sent after a user film want to see API method has returned its
 * result.
 */

public abstract class WantToSeeChangeReceiver extends BroadcastReceiver {

    public static final IntentFilter FILTER = new IntentFilter();

    static {
        FILTER.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
        FILTER.addAction("com.sytanor.android.action.API_GET_USER_FILM_WANT_TO_SEE");
        FILTER.addAction("com.sytanor.android.action.API_ADD_USER_FILM_WANT_TO_SEE");
        FILTER.addAction("com.sytanor.android.action.API_REMOVE_USER_FILM_WANT_TO_SEE");
    }

    @Override public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A broadcast without the status extra reads as 0 and is judged by the same checks as any
        // reported status.
        final int status = intent.getIntExtra("com.sytanor.android.extra.API_METHOD_STATUS",
                0);
        if (action.equals("com.sytanor.android.action.API_GET_USER_FILM_WANT_TO_SEE")) {
            // A fetch counts as a change only on STATUS_SUCCESS_UPDATED. Any other status, success
            // or not, is ignored, unlike the add and remove branch below.
            switch (status) {
                case ApiMethodCall.STATUS_SUCCESS_UPDATED: {
                    onWantToSeeChanged();
                    break;
                }
            }
        } else if (action.equals("com.sytanor.android.action.API_ADD_USER_FILM_WANT_TO_SEE")
                || action.equals("com.sytanor.android.action.API_REMOVE_USER_FILM_WANT_TO_SEE")) {
            // Add and remove notify on every status that ApiMethodCall.isSuccess accepts, not only
            // the updated one.
            if (!ApiMethodCall.isSuccess(status)) {
                return;
            }
            onWantToSeeChanged();
        }
    }

    /**
     * Called at most once per matching broadcast and given no film details, so implementations
     * must reload whatever they show.
     */
    protected abstract void onWantToSeeChanged();
}
