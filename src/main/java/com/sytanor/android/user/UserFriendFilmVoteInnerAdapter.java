/*
 * Film vote adapter for friends' votes that adds a like toggle to each row. Like and unlike
 * requests go through a WallEntryLikeUnlikeHelper bound to the activity.
 */
package com.sytanor.android.user;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.user.adapter.UserFilmVoteInnerAdapter;
import com.sytanor.android.user.view.FilmFriendVoteItem;
import com.sytanor.android.user.view.VoteFilmFriendListener;

/**
 * Extends standard film adapter by friend-specific vote view and like/unlike ability
 * 
 */
public class UserFriendFilmVoteInnerAdapter extends UserFilmVoteInnerAdapter implements VoteFilmFriendListener {

    final WallEntryLikeUnlikeHelper likeUnlikeHelper;

    public UserFriendFilmVoteInnerAdapter(ApiClientActivity activity) {
        likeUnlikeHelper = new WallEntryLikeUnlikeHelper(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilmFriendVoteItem view = (FilmFriendVoteItem) super.getView(position, convertView, parent);
        
        // The listener is set on every call because a row may be a recycled view built earlier.
        view.setOnLikeClickListener(this);
        
        return view;
    }
    
    @Override
    public void onLikeClick(UserFriendFilmVote wallEntry) {
        // iLike decides the direction: an entry already liked is unliked, and any other entry is
        // liked.
        if (wallEntry.iLike) {
            likeUnlikeHelper.unlike(wallEntry);
        } else {
            likeUnlikeHelper.like(wallEntry);
        }        
    }

}
