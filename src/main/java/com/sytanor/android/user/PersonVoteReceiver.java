package com.sytanor.android.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytanor.android.api.ApiMethodCall;

/**
 * A class abstracting {@link BroadcastReceiver} intent filtering
 * Reduces the size and monotony of detecting vote broadcasts
 * 
 */
public abstract class PersonVoteReceiver extends BroadcastReceiver {

    /**
     * Static {@link IntentFilter} initialised with all api actions that can change person votes
     */
    private static final IntentFilter apiVoteFilter = new IntentFilter();

    static {
        // The filter covers only adding and removing person votes.
        apiVoteFilter.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
        apiVoteFilter.addAction("com.sytanor.android.action.API_ADD_USER_PERSON_VOTE");
        apiVoteFilter.addAction("com.sytanor.android.action.API_REMOVE_USER_PERSON_VOTE");
    }

    /**
     * Returns a static {@link IntentFilter} initialised with all api actions that can change person votes
     * 
     * @return a static {@link IntentFilter} initialised with all api actions that can change person votes
     */
    public static IntentFilter getApiFilter() {
        // Every call returns the same shared instance, so changes to it affect every receiver
        // registered with it afterwards.
        return apiVoteFilter;
    }

    /**
     * Called when most specific filter method should be called
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int status = intent.getIntExtra("com.sytanor.android.extra.API_METHOD_STATUS", 0);

        // An absent status reads as 0, and failed returns are ignored. Add and remove both go to
        // onPersonVote, and missing ids arrive as -1.
        if (ApiMethodCall.isSuccess(status)) {
            if (action.equals("com.sytanor.android.action.API_ADD_USER_PERSON_VOTE")
                    || action.equals("com.sytanor.android.action.API_REMOVE_USER_PERSON_VOTE")) {
                long personId = intent.getLongExtra("com.sytanor.android.extra.PERSON_ID", -1);
                long userId = intent.getLongExtra("com.sytanor.android.extra.USER_ID", -1);

                onPersonVote(personId, userId);
            }
        }
    }

    /**
     * Called when a person vote has been added or removed
     * 
     * @param personId
     * @param userId
     */
    public abstract void onPersonVote(long personId, long userId);

}
