/*
 * Shows a friend's want-to-see list under a header holding the friend's info and count. The header
 * is first filled from the database. mainLoad then sends GetUserFriends and GetUserFilmWantToSee;
 * friends updates re-render the header. Once all methods have returned, loadWantToSees reads the
 * stored count and only then starts the list load for the friend. The load is stopped in onStop,
 * restarted in onRestart only when nothing was loaded, and onDestroy drops both the helper and the
 * list wrapper.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetUserFilmWantToSee;
import com.sytanor.android.api.methods.get.GetUserFriends;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.user.adapter.UserFriendWantToSeesLoadingWrapper;
import com.sytanor.android.user.view.UserFriendSimpleHead;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.util.HashMap;

public class UserFriendWantToSeesSummaryActivity extends SytanorCommonMenuActivity {

    long friendUserId;
    UserFriendSimpleHead friendView;

    HashMap<Long, Film> filmsMap = new HashMap<Long, Film>();

    UserFriendWantToSeesLoadingWrapper loadingListWrapper;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initUI, which binds the list view to this wrapper.
        loadingListWrapper = new UserFriendWantToSeesLoadingWrapper(this);
        initUI();
        // Read before displayUserInfo and mainLoad.start, both of which use the id.
        friendUserId = getIntent().getLongExtra("com.sytanor.android.extra.USER_ID", -1);
        displayUserInfo();
        mainLoad.start(this, getString(R.string.dialog_loading_votes));
    }

    @Override protected void onUserLogout() {
        super.onUserLogout();
        finish();
    }

    @Override protected void onStop() {
        super.onStop();
        // Paired with onRestart below, which starts the load again only if the list is still
        // empty.
        mainLoad.stop();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // A load that onStop cut short starts again.
        if (loadingListWrapper.getLoadedCount() == 0)
            mainLoad.start(this, getString(R.string.dialog_loading_votes));
    }

    @Override protected void onDestroy() {
        // Dropping the references after dispose keeps late callbacks from reaching the released
        // wrapper through this activity.
        mainLoad = null;
        loadingListWrapper.dispose();
        loadingListWrapper = null;
        super.onDestroy();
    }

    /**
     * Assigned in the instance initializer below, which runs before onCreate.
     */
    ApiLoadHelperWithMessage mainLoad;
    void displayUserInfo(){
        // Snapshot of the field used by the background query.
        final long friendUserId = this.friendUserId;
        runManagedTask(0,
            new FwOrmliteTask<UserFriendInfo>() {
                @Override protected UserFriendInfo runQuery(FwOrmLiteHelper helper) throws SQLException {
                    return UserDataUtil.getCurrentUserFriendInfo(helper, friendUserId);
                }

                @Override
                protected void afterQuery(UserFriendInfo result) {
                    friendView.setUserInfo(result);
                    setBarTitle(result);
                }
        });
    }

    void loadWantToSees(){
        final long friendUserId = this.friendUserId;
        runManagedTask(1,
                new FwOrmliteTask<Long>() {
            @Override protected Long runQuery(FwOrmLiteHelper helper) throws SQLException {
                return UserDataUtil.getUserFilmWantToSeesCount(helper, friendUserId);
            }

            @Override protected void afterQuery(Long result) {
                // A null count is shown as 0.
                friendView.setWantedToSeeCount(result==null ? 0 : result.longValue());
                // Starting the list only after the count is read means it starts after all API
                // methods have returned, so it reads data the sync has stored.
                loadingListWrapper.startLoad(friendUserId);
            }
        });
    }

    {
        mainLoad = new ApiLoadHelperWithMessage(){

            @Override public void onMethodUpdated(ApiMethodCall<?> method) {
                // Only the friends method touches the header; the want-to-see data is picked up
                // later in onAllReturned.
                if("getUserFriends".equals(method.getMethodName())){
                    displayUserInfo();
                }
            }

            @Override public void onAllReturned(ApiMethodCall<?>[] successMethods,
                    ApiMethodCall<?>[] failureMethods) {
                super.onAllReturned(successMethods, failureMethods);
                // Also runs when some methods failed, so the list still loads whatever the
                // database already holds.
                loadWantToSees();
            }

            @Override protected ApiMethodCall<?>[] prepareMethods() {
                // friendUserId is read when this runs, so it must be set before mainLoad.start in
                // onCreate.
                return new ApiMethodCall<?>[]{
                    new GetUserFriends(false),
                    new GetUserFilmWantToSee(friendUserId)
                };
            }
        };
    }

    void setBarTitle(UserFriendInfo user){
        // For example, a friend with no full name and nick X gives the wanted-to-see label
        // followed by ": X". A null user leaves just the label.
        StringBuilder s = new StringBuilder(getText(R.string.userFriends_wantedToSee));
        if(user!=null){
            if(!TextUtils.isEmpty(user.friendFirstAndLastName)){
                s.append(": ").append(user.friendFirstAndLastName);
            }
            else if(!TextUtils.isEmpty(user.friendNick)){
                s.append(": ").append(user.friendNick);
            }
        }
        super.setBarTitle(s);
    }

    void initUI(){
        setContentView(R.layout.common_base_list_activity);
        ListView vList = (ListView) findViewById(R.id.listView);
        friendView = UserFriendSimpleHead.inflateInstance(vList);
        vList.addHeaderView(friendView);
        vList.setAnimationCacheEnabled(true);
        vList.setFastScrollEnabled(false);
        vList.setFooterDividersEnabled(false);
        vList.setEmptyView(findViewById(R.id.empty));
        loadingListWrapper.bind(vList);
    }
}
