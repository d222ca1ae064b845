/*
 * Compact row showing another user's name, nick and avatar, filled by setUserInfo from a
 * UserFriendInfo. The widgets are looked up in onFinishInflate, so setUserInfo works only on an
 * inflated instance, such as one from inflateInstance. A null info hides the whole view and clears
 * its contents.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;

/**
 * View for short information about other users (from UserFriendInfo).
 * Displays user's name, nick and picture.
 */
public class UserShortInfoView extends RelativeLayout {

    private TextView vUserName;

    private TextView vUserNick;

    private LoadableImageView vThumb;

    /**
     * Inflates the vote_film_friend_like_view layout without attaching it; its root element must
     * be this class.
     */
    public static UserShortInfoView inflateInstance(ViewGroup root) {
        return (UserShortInfoView) LayoutInflater.from(root.getContext()).inflate(R.layout.vote_film_friend_like_view,
                root, false);
    }

    public UserShortInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserShortInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        vUserName = (TextView) findViewById(R.id.userName);
        vUserNick = (TextView) findViewById(R.id.nick);
        vThumb = (LoadableImageView) findViewById(R.id.imageThumb);

    }

    /**
     * Set userInfo; hides the view when null.
     * 
     * @param userInfo
     */
    public void setUserInfo(UserFriendInfo userInfo) {
        if (userInfo == null) {
            setVisibility(View.GONE);
            vUserName.setText("");
            ViewUtils.setTextOrHide(vUserNick, null);
            vThumb.clearUrlPrefixAndPath();
        } else {
            // Without a full name, the nick becomes the main name and the nick field gets null;
            // otherwise the nick goes below the full name.
            if (TextUtils.isEmpty(userInfo.friendFirstAndLastName)) {
                vUserName.setText(userInfo.friendNick);
                ViewUtils.setTextOrHide(vUserNick, null);
            } else {
                vUserName.setText(userInfo.friendFirstAndLastName);
                ViewUtils.setTextOrHide(vUserNick, userInfo.friendNick);
            }
            UserImageHelper.loadUserFriendImageNormalSizeForFacebook(userInfo, vThumb);
            // Made visible again after filling, since an earlier null info may have set it to
            // GONE.
            setVisibility(View.VISIBLE);
        }
    }

}
