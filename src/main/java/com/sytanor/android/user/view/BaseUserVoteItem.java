/*
 * Adds a friend's identity (name, nick and avatar) to a vote row, and sends taps on those views to
 * the friend's profile. setFriendInfo fills the views and stores friendId, which onClick later
 * reads. onFinishInflate calls the base lookup first because it relies on vThumb from the base
 * class. Taps on any other view fall through to the base like handling.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;

public abstract class BaseUserVoteItem extends BaseVoteItem{

    TextView vNick;
    TextView vUserName;

    /**
     * Holds 0 after a null friend is bound, and that value is still passed on if the avatar, name
     * or nick is then tapped.
     */
    long friendId;

    public BaseUserVoteItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseUserVoteItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setFriendInfo(UserFriendInfo fi){
        if (fi == null){
            friendId = 0;
            vUserName.setText("");
            ViewUtils.setTextOrHide(vNick, null);
            vThumb.clearUrlPrefixAndPath();
        }else{
            friendId = fi.friendUserId;
            // Without a full name, the nick moves into the main name line and the nick line is
            // hidden, so the nick never shows twice.
            if (TextUtils.isEmpty(fi.friendFirstAndLastName)){
                vUserName.setText(fi.friendNick);
                ViewUtils.setTextOrHide(vNick, null);
            }else{
                vUserName.setText(fi.friendFirstAndLastName);
                ViewUtils.setTextOrHide(vNick, fi.friendNick);
            }
            UserImageHelper.loadUserFriendImageNormalSizeForFacebook(fi, vThumb);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == vThumb || v == vUserName || v == vNick){
            ActivityUtil.openUserFriendInfoActivity(getContext(), friendId, false);
        }else{
            super.onClick(v);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The base lookup must run first, or vThumb is still null when its listener is set below.
        super.onFinishInflate();
        vUserName = (TextView) findViewById(R.id.userName);
        vUserName.setOnClickListener(this);
        vNick = (TextView) findViewById(R.id.nick);
        vThumb.setOnClickListener(this);
        // The nick view may be absent from the layout, so only its listener is guarded.
        if (vNick != null){
            vNick.setOnClickListener(this);
        }
    }
}
