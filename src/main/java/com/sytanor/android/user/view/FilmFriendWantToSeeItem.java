/*
 * Row for one friend who wants to see a film. It shows the friend's avatar, name and nick along
 * with the want-to-see level from a UserFriendFilmWantToSee, and taps on the avatar, name or nick
 * open the friend's profile. setFriendsWantToSee does nothing when the same entry object is bound
 * again, and clear binds null to reset every view. All views are looked up in onFinishInflate,
 * which must have run before any binding.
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
import com.sytanor.android.data.db.UserFriendFilmWantToSee;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.view.LoadableImageView;
import com.sytanor.android.view.WantToSeeView;

public class FilmFriendWantToSeeItem extends RelativeLayout implements View.OnClickListener {

    /**
     * Currently bound entry, compared by reference in setFriendsWantToSee.
     */
    UserFriendFilmWantToSee friendFilmWantToSee;

    public static FilmFriendWantToSeeItem inflateInstance(ViewGroup parent){
        return (FilmFriendWantToSeeItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.film_friend_wanttosee_item, parent, false);
    }

    LoadableImageView vImageThumb;
    TextView vUserName;
    TextView vNick;
    WantToSeeView vWantToSeeView;


    public FilmFriendWantToSeeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilmFriendWantToSeeItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void clear(){
        setFriendsWantToSee(null);
    }


    public void setFriendsWantToSee(UserFriendFilmWantToSee entry) {
        // This is a reference check, so rebinding the same object after its fields changed will
        // not redraw the row.
        if (friendFilmWantToSee != entry){
            friendFilmWantToSee = entry;
            if (entry == null){
                updateFriendInfo(null);
                // Level 0 is shown when no entry is bound.
                vWantToSeeView.displayWantToSeeLevel(0);
            }else{
                updateFriendInfo(entry.getFriendInfo());
                vWantToSeeView.displayWantToSeeLevel(entry.level);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // All four ids must exist in the layout, since none of the lookups is null-checked.
        vImageThumb = (LoadableImageView) findViewById(R.id.imageThumb);
        vImageThumb.setOnClickListener(this);
        vUserName = (TextView) findViewById(R.id.userName);
        vUserName.setOnClickListener(this);
        vNick = (TextView) findViewById(R.id.nick);
        vNick.setOnClickListener(this);
        vWantToSeeView = (WantToSeeView) findViewById(R.id.wantToSee);
    }

    @Override
    public void onClick(View v) {
        if ((v == vImageThumb || v == vUserName || v == vNick) && friendFilmWantToSee != null){
            // Clicks on the avatar, name or nick are ignored while no entry is bound.
            ActivityUtil.openUserFriendInfoActivity(getContext(), friendFilmWantToSee.userFriendId, false);
        }
    }

    void updateFriendInfo(UserFriendInfo info){
        if (info == null){
            // With no friend, the name line is empty and the nick line shows the "name not
            // available" text, through setUserName's empty-name branch.
            setUserName(null, "");
            vImageThumb.clearUrlPrefixAndPath();
        }else{
            setUserName(info.friendFirstAndLastName, info.friendNick);
            UserImageHelper.loadUserFriendImageNormalSizeForFacebook(info, vImageThumb);
        }
    }


    /**
     * When firstAndLast is empty, the nick takes the main line and the second line shows a fixed
     * "not available" resource; for example, (null, "nick") shows "nick" above that text.
     */
    void setUserName(String firstAndLast, String nick){
        if (TextUtils.isEmpty(firstAndLast)){
            vUserName.setText(nick);
            vNick.setText(R.string.userFriends_userNameNotAvailable);
        }else{
            vUserName.setText(firstAndLast);
            vNick.setText(nick);
        }
    }
}
