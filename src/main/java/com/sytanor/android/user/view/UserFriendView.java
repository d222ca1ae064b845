/*
 * Shows one friend row with name, nick, avatar, similarity bar and a follow toggle, and sends
 * follow changes to the server. setUserInfo fills the widgets and stores the UserFriendInfo that
 * the toggle's click handler later reads and updates. setApiClientActivity must be called before
 * any click, because the request, the dialogs and the broadcast all go through that activity. A
 * click posts a FollowFriend request through follow(). Its callback either saves the new state,
 * clears the locally stored FriendVoteFilmEvent rows and broadcasts a wall reset, or restores the
 * toggle and shows an info or retry dialog. Equality and hash code depend only on the stored
 * friend info.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetUnreadFriendVoteFilmEventsCount;
import com.sytanor.android.api.methods.post.FollowFriend;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.db.FriendVoteFilmEvent;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.view.LoadableImageView;
import com.sytanor.android.view.SimpleProgressBar;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class UserFriendView extends RelativeLayout {

    private TextView vUserName;

    private TextView vUserNick;

    private SimpleProgressBar vSimilarityBar;

    private TextView vSimilarityText;

    private LoadableImageView vThumb;

    private ToggleButton follow;

    /**
     * Supplies the API connection, the dialogs and the broadcast context; it stays null until
     * setApiClientActivity is called.
     */
    private ApiClientActivity apiActivity;

    /**
     * Friend shown by this view; the click callback writes the new follow value into this same
     * object before saving it.
     */
    private UserFriendInfo friendInfo;

    public UserFriendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserFriendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        // Inflates into this layout itself, so the findViewById calls below search the inflated
        // children.
        inflate(getContext(), R.layout.user_friend_view, this);

        vUserName = (TextView) findViewById(R.id.userName);
        vUserNick = (TextView) findViewById(R.id.nick);
        vSimilarityBar = (SimpleProgressBar) findViewById(R.id.similarityBar);
        vSimilarityText = (TextView) findViewById(R.id.similarityText);
        vThumb = (LoadableImageView) findViewById(R.id.imageThumb);
        follow = (ToggleButton) findViewById(R.id.friendFollowButton);

        // Both states get the same blank label, so the text never changes when the checked state
        // flips.
        follow.setTextOn("    ");
        follow.setTextOff("    ");
        follow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ToggleButton b = (ToggleButton) v;
                if (friendInfo != null && b != null) {
                    // The toggle has already flipped when onClick runs, so isChecked is the state
                    // the user asks for; it is captured here because the retry path reuses it.
                    final boolean requestedFollow = b.isChecked();
                    follow(friendInfo.friendUserId, requestedFollow, new ApiMethodCallback(apiActivity) {

                        @Override
                        public void onMethodReturn(ApiMethodCall<?> method) {

                            apiActivity.clearLoadingDialog();
                            // retry only for failures which are not handled below
                            boolean retry = true;
                            if (method.isSuccess()) {
                                // The model is updated only after the server accepts, and the
                                // button is set again to match it.
                                friendInfo.follow = requestedFollow;
                                b.setChecked(requestedFollow);

                                try {
                                    Sytanor.getOrmLiteHelper().getDao(UserFriendInfo.class).createOrUpdate(friendInfo);
                                    // when state changes we need to reset wall events
                                    // which we retrieve from server
                                    Dao<FriendVoteFilmEvent, String> dao = Sytanor.getOrmLiteHelper().getDao(
                                            FriendVoteFilmEvent.class);
                                    // Every FriendVoteFilmEvent row is deleted, not only this
                                    // friend's, and the unread count is requested again right
                                    // after.
                                    dao.executeRaw("DELETE FROM FriendVoteFilmEvent;");
                                    apiActivity.getApiServiceConnection().sendMethodsGet(
                                            new GetUnreadFriendVoteFilmEventsCount());
                                    // send intent to update wall if someone is listening
                                    // after follow state changed
                                    Intent intent = new Intent("com.sytanor.android.action.WALL_RESET");
                                    intent.addCategory("com.sytanor.android.category.WALL_RESET");
                                    intent.setPackage("com.sytanor.android");
                                    apiActivity.sendBroadcast(intent);

                                    // Reached only when saving and clearing succeed; an
                                    // SQLException skips this line, so the retry dialog below is
                                    // shown and a retry sends the follow request again.
                                    retry = false;
                                } catch (SQLException e) {
                                    // internal error while storing in db
                                }
                            } else {
                                // restore old value
                                b.setChecked(friendInfo.follow != null && friendInfo.follow);
                                // handle some failures
                                String failure = method.getFailureException() == null ? null
                                        : method.getFailureException().getMessage();
                                // Failures are matched by substring of the exception message; a
                                // message holding both markers makes showInfoDialog run twice in
                                // turn.
                                if (failure != null && failure.contains("maxFollow")) {
                                    apiActivity.showInfoDialog(apiActivity.getString(R.string.dialog_max_follow));
                                    retry = false;
                                }
                                if (failure != null && failure.contains("PermissionDenied")) {
                                    apiActivity
                                            .showInfoDialog(apiActivity.getString(R.string.dialog_privacy_denied));
                                    retry = false;
                                }
                            }

                            if (retry) {
                                // The retry listener passes this same callback to follow, so a
                                // retried request gets the same success, failure and retry
                                // handling and can come back to the dialog again.
                                final ApiMethodCallback thisCallback = this;
                                apiActivity.showRetryLoadDialog(new RetryDialogListener() {

                                    @Override
                                    protected void onRetryClick() {

                                        follow(friendInfo.friendUserId, requestedFollow, thisCallback);

                                    }
                                }, method);
                            }

                        }

                    });
                }
            }
        });
    }

    /**
     * Must be called before the user can click the toggle.
     */
    public void setApiClientActivity(ApiClientActivity apiActivity) {
        this.apiActivity = apiActivity;
    }

    /**
     * A null info clears the name, similarity and thumbnail but leaves the toggle's checked state
     * as it was.
     */
    public void setUserInfo(UserFriendInfo info) {

        this.friendInfo = info;

        if (info == null) {
            setUserName(null, "");
            setSimilarity(null);
            vThumb.setImageDrawable(null);
            vThumb.clearUrlPrefixAndPath();
        } else {

            setUserName(info.friendFirstAndLastName, info.friendNick);
            setSimilarity(info.similarity);
            // Any pending load for this thumbnail is cancelled before the helper starts a new one
            // for this friend.
            ImageLoader.getInstance().cancelLoad(vThumb);
            // vThumb from image path or facebookUserId
            UserImageHelper.loadUserFriendImageNormalSizeForFacebook(info, vThumb);
            // A null follow value counts as not following.
            follow.setChecked(info.follow != null && info.follow);
        }
    }

    /**
     * Example: similarity 75 sets bar progress 75 and formats 75 into the userFriends_similarity
     * string; null gives progress 0 and empty text.
     */
    void setSimilarity(Integer similarity) {
        if (similarity == null) {
            vSimilarityText.setText("");
            vSimilarityBar.setProgress(0);
        } else {
            vSimilarityBar.setProgress(similarity);
            vSimilarityText.setText(String.format(getContext().getString(R.string.userFriends_similarity), similarity));
        }
    }

    /**
     * With an empty or null name, the nick moves into the name field and the nick field shows the
     * not-available text; setUserInfo(null) therefore shows an empty name plus that text.
     */
    void setUserName(String userName, String nick) {
        if (TextUtils.isEmpty(userName)) {
            vUserName.setText(nick);
            vUserNick.setText(R.string.userFriends_userNameNotAvailable);
        } else {
            vUserName.setText(userName);
            vUserNick.setText(nick);
        }
    }

    /**
     * Shows a loading dialog worded for follow or unfollow, then posts the request; the callback's
     * onMethodReturn clears that dialog first.
     */
    private void follow(long friendId, boolean follow, ApiMethodCallback callback) {
        apiActivity.showLoadingDialog(apiActivity.getString(follow ? R.string.dialog_follow : R.string.dialog_unfollow));
        apiActivity.getApiServiceConnection().sendMethodsPost(new FollowFriend(friendId, follow, callback));
    }

    /**
     * Built from friendInfo alone, matching equals, so two views showing equal friend info hash
     * the same; null info gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((friendInfo == null) ? 0 : friendInfo.hashCode());
        return result;
    }

    /**
     * Two views are equal when they are the same class and hold equal friend info, or when both
     * hold null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserFriendView other = (UserFriendView) obj;
        if (friendInfo == null) {
            if (other.friendInfo != null)
                return false;
        } else if (!friendInfo.equals(other.friendInfo))
            return false;
        return true;
    }

}
