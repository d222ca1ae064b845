package com.sytanor.android.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Dispatches favorite-channel add and remove broadcasts to the two subclass hooks. Register it
 * with FILTER so that only those two actions arrive.
 */
public abstract class UserFavoriteTvChannelsChangeReceiver extends BroadcastReceiver {

    public static final IntentFilter FILTER = new IntentFilter();

    static {
        FILTER.addAction("com.sytanor.android.action.USER_FAVORITE_TV_CHANNEL_ADD");
        FILTER.addAction("com.sytanor.android.action.USER_FAVORITE_TV_CHANNEL_REMOVE");
    }

    @Override public void onReceive(Context context, Intent intent) {
        // A missing user id extra reads as -1. A missing channel id extra gives a null array,
        // which is passed to the hook as is.
        long userId = intent.getLongExtra("com.sytanor.android.extra.USER_ID", -1);
        long[] ids = (long[]) intent.getSerializableExtra("com.sytanor.android.extra.TV_CHANNEL_IDS");
        String action = intent.getAction();
        // Any other action is ignored.
        if ("com.sytanor.android.action.USER_FAVORITE_TV_CHANNEL_ADD".equals(action)) {
            onAddFavoriteTvChannels(userId, ids);
        } else if ("com.sytanor.android.action.USER_FAVORITE_TV_CHANNEL_REMOVE".equals(action)) {
            onRemoveFavoriteTvChannels(userId, ids);
        }
    }

    /**
     * Called when TV channels have been added to the favorites of a user.
     *
     * @param userId the id of the user to which the channels were added
     * @param tvChannelsIds array of the added channel ids
     */
    protected abstract void onAddFavoriteTvChannels(long userId, long[] tvChannelsIds);

    /**
     * Called when TV channels have been removed from the favorites of a user.
     *
     * @param userId the id of the user from which the channels were removed
     * @param tvChannelsIds array of the removed channel ids
     */
    protected abstract void onRemoveFavoriteTvChannels(long userId, long[] tvChannelsIds);
}
