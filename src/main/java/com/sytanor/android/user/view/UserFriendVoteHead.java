/*
 * Header of a friend's vote entry that opens the list of friends who liked the vote when the likes
 * count is tapped, on top of what BaseUserVoteItem handles. setFriendInfo records the name passed
 * to that screen, and onFinishInflate routes likes-count clicks to onClick.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.util.ActivityUtil;

public class UserFriendVoteHead extends BaseUserVoteItem implements View.OnClickListener {

    String friendName;

    /**
     * Inflates without attaching to root; the layout's root element must be this class or the cast
     * fails.
     */
    public static UserFriendVoteHead inflateInstance(ViewGroup root) {
        return (UserFriendVoteHead) LayoutInflater.from(root.getContext()).inflate(R.layout.user_friend_vote_head,
                root, false);
    }

    public UserFriendVoteHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserFriendVoteHead(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
        if (v == vLikesCount) {
            // opens only once the ids of those who liked are downloaded
            if (wallEntry != null && wallEntry.likeUsers != null)
                ActivityUtil.openVoteFilmFriendLikesActivity(v.getContext(), wallEntry, friendName);
        } else
            super.onClick(v);
    }

    /**
     * The nick is preferred; an empty or null nick falls back to the full name, and null info
     * clears the name.
     */
    @Override
    public void setFriendInfo(UserFriendInfo friendInfo) {
        super.setFriendInfo(friendInfo);
        if (friendInfo == null) {
            this.friendName = null;
        } else {
            this.friendName = friendInfo.friendNick;
            if (TextUtils.isEmpty(friendName))
                this.friendName = friendInfo.friendFirstAndLastName;
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Uses vLikesCount right after super.onFinishInflate, so it must already be set by then.
        vLikesCount.setOnClickListener(this);
    }

}
