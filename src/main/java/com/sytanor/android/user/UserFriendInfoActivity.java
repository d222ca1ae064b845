/*
 * Shows a friend's profile screen. It first renders the friend's info from the local database,
 * then starts a GetUserFriends API load, and each update of that load re-runs the same database
 * read so the view picks up synced data. The friend id comes from the standard user-id extra. When
 * that extra is absent, as with a push notification, the id comes from the notification extra
 * instead, a refresh is forced and the nick is kept as a fallback key. The vote and want-to-see
 * buttons open further screens with whatever id is held at click time.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetUserFriends;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.user.view.UserFriendView;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.util.List;

public class UserFriendInfoActivity extends SytanorCommonMenuActivity
    implements View.OnClickListener{

    UserFriendView friendView;
    View votes;
    View wantToSees;
    long friendUserId;
    String friendUsername;
    boolean forceRefresh = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing extra, which sends control to the notification branch below.
        friendUserId = getIntent().getLongExtra("com.sytanor.android.extra.USER_ID", -1);
        if(friendUserId == -1){
            // Push notification
            friendUserId = getIntent().getLongExtra("notification.friendId", -1);
            forceRefresh = true;
            friendUsername = getIntent().getStringExtra("nick");
        }
        // initUI must come first, since afterQuery in displayUserInfo writes into friendView.
        initUI();
        displayUserInfo();
        mainLoad.start(this, getString(R.string.dialog_loading_friends));
    }

    @Override protected void onUserLogout() {
        super.onUserLogout();
        finish();
    }

    void displayUserInfo(){
        runManagedTask(0,
            new FwOrmliteTask<UserFriendInfo>() {
                @Override protected UserFriendInfo runQuery(FwOrmLiteHelper helper)
                        throws SQLException {
                    // With no id, the friend is found by nick among the current user's friends,
                    // and the match's id is written back into the field. For example, a nick
                    // matching a friend with id 42 sets friendUserId to 42, so later reloads take
                    // the id branch and the buttons pass 42.
                    if(friendUserId == -1){
                        List<UserFriendInfo> friends = UserDataUtil.getCurrentUserFriendsInfo();
                        for(UserFriendInfo friend: friends){
                            if(friendUsername.equals(friend.friendNick)){
                                friendUserId = friend.friendUserId;
                                return friend;
                            }
                        }
                        // No match leaves friendUserId at -1 and hands null to afterQuery, which
                        // setBarTitle turns into an empty title.
                        return null;
                    }
                    else
                        return UserDataUtil.getCurrentUserFriendInfo(helper, friendUserId);
                }

                @Override
                protected void afterQuery(UserFriendInfo result) {
                    friendView.setUserInfo(result);
                    setBarTitle(result);
                }
        });
    }


    /**
     * Every method update re-reads the database instead of using the method's payload, so the view
     * always reflects the stored rows.
     */
    final ApiLoadHelperWithMessage mainLoad = new ApiLoadHelperWithMessage() {

        @Override public void onMethodUpdated(ApiMethodCall<?> method) {
            displayUserInfo();
        }

        @Override protected ApiMethodCall<?>[] prepareMethods() {
            return new ApiMethodCall<?>[]{
                new GetUserFriends(forceRefresh)
            };
        }
    };

    void initUI(){
        setContentView(R.layout.user_friend_info_activity);

        friendView  = (UserFriendView) findViewById(R.id.userBox);
        friendView.setApiClientActivity(this);

        votes = findViewById(R.id.votes);
        wantToSees = findViewById(R.id.wantToSees);
        votes.setOnClickListener(this);
        wantToSees.setOnClickListener(this);
    }

    /**
     * Uses the full name first and the nick second, and falls back to an empty string when both
     * are empty or the info is null.
     */
    void setBarTitle(UserFriendInfo friendInfo){
        String t = null;
        if(friendInfo != null){
            t = friendInfo.friendFirstAndLastName;
            if(TextUtils.isEmpty(t))
                t = friendInfo.friendNick;
        }
        if(TextUtils.isEmpty(t))
            t = "";
        super.setBarTitle(t);
    }


    /**
     * friendUserId may have been filled in by the nick lookup in displayUserInfo, so it is read at
     * click time.
     */
    @Override public void onClick(View v) {
        if(v == votes){
            ActivityUtil.openUserFriendVotesActivity(this, friendUserId);
        }
        else if(v == wantToSees){
            ActivityUtil.openUserFriendWantToSeesActivity(this, friendUserId);
        }
    }
}
