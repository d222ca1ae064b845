/*
 * Base row view for a friend's vote on a film. It shows the like count and like-button state from
 * a UserFriendFilmVote, and the rate, comment and time from setVote. Like taps are forwarded to a
 * listener. Views are looked up in onFinishInflate, and the setters depend on them. setWallEntry
 * stores the entry that click handlers read, then calls the overridable setLoggedUserState so that
 * subclasses can adapt the row to the user's own vote.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;
import com.sytanor.android.view.RateView;

public abstract class BaseVoteItem extends RelativeLayout implements View.OnClickListener {


    /**
     * Entry last passed to setWallEntry, or null when none is bound; subclass click handlers read
     * it.
     */
    protected UserFriendFilmVote wallEntry;

    /**
     * Shared by every row and subclass; the static block sets precision 2 once, before any
     * getMessage call uses it.
     */
    public static final TimeDistance.Options timeOptions = new TimeDistance.Options();
    static {
        timeOptions.precision = 2;
    }

    TextView vVoteTime;
    RateView vRateBar;
    TextView vRateText;
    TextView vComment;
    TextView vLikesCount;
    LoadableImageView vThumb;
    TextView vLikeButton;

    VoteFilmFriendListener onLikeClickListener;

    public BaseVoteItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseVoteItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
        // The tap is dropped unless both a listener and an entry are present.
        if (v == vLikeButton && onLikeClickListener != null && wallEntry != null){
            onLikeClickListener.onLikeClick(wallEntry);
        }
    }
    public void setOnLikeClickListener(VoteFilmFriendListener onLikeClickListener) {
        this.onLikeClickListener = onLikeClickListener;
    }
    public UserFriendFilmVote getWallEntry() {
        return wallEntry;
    }
    public void setWallEntry(UserFriendFilmVote wallEntry){
        this.wallEntry = wallEntry;
        if (wallEntry == null){
            ViewUtils.setTextOrHide(vLikesCount,null);
            vLikeButton.setSelected(false);
            vLikeButton.setText(R.string.common_like_it);
            setLoggedUserState(false);
        }else{
            // A count of 0 or less hides the view instead of showing "0"; for example, 3 shows
            // "3".
            ViewUtils.setTextOrHide(vLikesCount, wallEntry.likesCount > 0 ? String.valueOf(wallEntry.likesCount) : null);
            vLikeButton.setSelected(wallEntry.iLike);
            // When iLike is true, the button is selected and shows the dislike label; otherwise it
            // is unselected and offers a like.
            vLikeButton.setText(wallEntry.iLike ? R.string.common_dont_like_it : R.string.common_like_it);
            // The row counts as the user's own when the entry's friend id equals the session user
            // id, which hides the like button.
            setLoggedUserState(wallEntry.friendUserId == UserSession.getCurrentUserId());
        }
    }

    /**
     * Each target view may be missing from the layout and is skipped then. A null time, or one of
     * -1 or less, hides the time text.
     */
    public void setVote(int rate, String comment, Long time){
        if (vRateBar != null)
            vRateBar.setRate(rate);
        if (vRateText != null){
            displayRateTextValue(rate);
        }
        if (vComment != null){
            ViewUtils.setTextOrHide(vComment, comment);
        }
        if (vVoteTime != null){
            ViewUtils.setTextOrHide(vVoteTime, 
                    (time == null || time.longValue() <= -1) ?
                                    null : TimeDistance.getMessage(time.longValue(), timeOptions));
        }
    }

    protected void displayRateTextValue(int rate) {
        // Rates of 0 or less show "?"; for example, 7 shows "7".
        vRateText.setText(rate > 0 ? String.valueOf(rate) : "?");
    }

    protected void hideRateBar(){
        vRateBar.setVisibility(GONE);
    }
    protected void showRateBar(){
        vRateBar.setVisibility(VISIBLE);
    }

    protected void setLoggedUserState(boolean logged) {
        // Users cannot like their own vote, so the button is removed on their rows.
        vLikeButton.setVisibility(logged ? GONE : VISIBLE);
    }


    @Override
	protected void onFinishInflate() {
        // The rate bar, rate text, comment and time views may be absent; setVote checks each
        // before use.
        vVoteTime = (TextView) findViewById(R.id.voteTime);
        vRateText = (TextView) findViewById(R.id.rateText);
        vRateBar = (RateView) findViewById(R.id.rateBar);
        vComment = (TextView) findViewById(R.id.commentText);
        vLikesCount = (TextView) findViewById(R.id.likesCount);
        vThumb = (LoadableImageView) findViewById(R.id.imageThumb);
        vLikeButton = (TextView) findViewById(R.id.likeButton);
        // Only the like button is wired here; subclasses attach listeners to the other views.
        if (vLikeButton != null)
            vLikeButton.setOnClickListener(this);
    }
}
