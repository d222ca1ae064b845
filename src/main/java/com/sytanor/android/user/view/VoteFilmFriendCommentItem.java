/*
 * List item for a comment on a friend's film vote, showing the commenter's name, nick and avatar
 * with the trimmed comment text and how long ago it was posted. setComment fills the text and time
 * and passes the comment's friend info to setFriendInfo. Both rely on the views found in
 * onFinishInflate, so the item must come from inflation, such as inflateInstance.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.db.VoteFilmFriendComment;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;

public class VoteFilmFriendCommentItem extends RelativeLayout {

    TextView vUserName, vNick, vComment, vVoteTime;

    LoadableImageView vThumb;

    public static VoteFilmFriendCommentItem inflateInstance(ViewGroup root) {
        return (VoteFilmFriendCommentItem) LayoutInflater.from(root.getContext()).inflate(
                R.layout.vote_film_friend_comment, root, false);
    }

    public VoteFilmFriendCommentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setComment(VoteFilmFriendComment comment) {
        if (comment == null) {
            setFriendInfo(null);
            vComment.setText("");
            ViewUtils.setTextOrHide(vVoteTime, null);
        } else {
            setFriendInfo(comment.getFriendInfo());
            // The comment text must be non-null because it is trimmed directly.
            vComment.setText(comment.comment.trim());
            // Timestamps of -1 or below give null, so no time text is passed; any other value is
            // turned into a relative message by TimeDistance.
            final String time = comment.timestamp > -1 ? TimeDistance.getMessage(comment.timestamp) : null;
            ViewUtils.setTextOrHide(vVoteTime, time);
        }
    }

    /**
     * A null friend clears the name and nick and resets the thumbnail's URL state instead of
     * loading an avatar.
     */
    protected void setFriendInfo(UserFriendInfo friendInfo) {
        if (friendInfo == null) {
            vUserName.setText("");
            ViewUtils.setTextOrHide(vNick, null);
            vThumb.clearUrlPrefixAndPath();
        } else {
            // The nick replaces an empty full name; otherwise it goes in the separate nick field.
            if (TextUtils.isEmpty(friendInfo.friendFirstAndLastName)) {
                vUserName.setText(friendInfo.friendNick);
                ViewUtils.setTextOrHide(vNick, null);
            } else {
                vUserName.setText(friendInfo.friendFirstAndLastName);
                ViewUtils.setTextOrHide(vNick, friendInfo.friendNick);
            }
            UserImageHelper.loadUserFriendImageNormalSizeForFacebook(friendInfo, vThumb);
        }
    }

    @Override
    protected void onFinishInflate() {
        vUserName = (TextView) findViewById(R.id.userName);
        vNick = (TextView) findViewById(R.id.nick);
        vComment = (TextView) findViewById(R.id.commentText);
        vVoteTime = (TextView) findViewById(R.id.voteTime);
        vThumb = (LoadableImageView) findViewById(R.id.imageThumb);

    }
}
