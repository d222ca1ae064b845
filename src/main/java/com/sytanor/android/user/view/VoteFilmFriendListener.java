package com.sytanor.android.user.view;

import com.sytanor.android.data.db.UserFriendFilmVote;

/**
 * Listener for friend vote film wall events
 */
public interface VoteFilmFriendListener {

    /**
     * Receives the wall entry whose like control was clicked.
     */
    public void onLikeClick(UserFriendFilmVote wallEntry);
}
