/*
 * Row for a friend's film vote that adds a comment count, a favourite marker and a comment button
 * to BaseUserVoteItem. setWallEntry fills these from the entry. setLoggedUserState picks the
 * comment button label and remembers whether the logged user is shown. onClick uses that flag and
 * the entry to open the vote screen for the entry's film and friend.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;

public class UserFriendVoteItem extends BaseUserVoteItem {

    TextView vCommentsCount;

    TextView vCommentButton;

    ImageView vFavourite;

    /**
     * Set by setLoggedUserState; decides the last argument passed when the comment button is
     * tapped.
     */
    boolean isLoggedUser;

    public static UserFriendVoteItem inflateInstance(ViewGroup root) {
        return (UserFriendVoteItem) LayoutInflater.from(root.getContext()).inflate(R.layout.user_friend_vote_item,
                root, false);
    }

    public UserFriendVoteItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserFriendVoteItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
        // The comment button passes !isLoggedUser as the last argument, while a tap on the row
        // itself always passes false; both need a wall entry.
        if (v == vCommentButton) {
            if (wallEntry != null)
                ActivityUtil.openVoteFilmFriend(getContext(), wallEntry.filmId, wallEntry.friendUserId, !isLoggedUser);
        } else if (v == this) {
            if (wallEntry != null)
                ActivityUtil.openVoteFilmFriend(getContext(), wallEntry.filmId, wallEntry.friendUserId, false);
        } else
            super.onClick(v);
    }

    @Override
    public void setWallEntry(UserFriendFilmVote wallEntry) {
        super.setWallEntry(wallEntry);
        if (wallEntry == null) {
            ViewUtils.setTextOrHide(vCommentsCount, null);
            vFavourite.setVisibility(View.INVISIBLE);
        } else {
            // Zero or negative counts are passed as null; for example, 3 is passed as "3" and 0 as
            // null.
            final String commentsCount = wallEntry.commentsCount > 0 ? String.valueOf(wallEntry.commentsCount) : null;
            ViewUtils.setTextOrHide(vCommentsCount, commentsCount);
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
            vFavourite.setVisibility(wallEntry.favourite ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void setLoggedUserState(boolean isLoggedUser) {
        super.setLoggedUserState(isLoggedUser);
        this.isLoggedUser = isLoggedUser;
        vCommentButton.setText(isLoggedUser ? R.string.common_opinions_on_my_rate : R.string.common_comment);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        vCommentsCount = (TextView) findViewById(R.id.commentsCount);
        // vLikeButton is a field of BaseUserVoteItem that this layout supplies here, after
        // super.onFinishInflate has run.
        vLikeButton = (TextView) findViewById(R.id.likeButton);
        vFavourite = (ImageView) findViewById(R.id.rateFavourite);
        vCommentButton = (TextView) findViewById(R.id.commentButton);

        vCommentButton.setOnClickListener(this);
        // The whole row is clickable as well; onClick tells it apart by comparing the view with
        // this.
        setOnClickListener(this);

    }
}
