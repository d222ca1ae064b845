/*
 * Shows the users whose ids arrive in the "likeUsers" extra, turning each id into a UserFriendInfo
 * taken from the logged-in session, the local friends table or the local short user info table.
 * displayUserFriends runs a managed database task that collects every id none of these sources
 * resolve. On the first pass with such ids the result is dropped and loadHelper fetches their
 * short info, and its update callback runs the query again. Users missing from the current user's
 * friends list are recorded, so tapping them shows a toast instead of opening their friend screen.
 */
package com.sytanor.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetUsersInfoShort;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.db.UserInfoShort;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.view.UserShortInfoView;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.UserDataUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VoteFilmFriendLikesActivity extends SytanorCommonMenuActivity implements
      AdapterView.OnItemClickListener {

   private ListView list;
   /**
    * Ids from the intent extra, set in onCreate before displayUserFriends reads them by index.
    */
   private long[] users;

   /**
    * Filled by each query pass. Ids here after the first pass trigger one API fetch before the
    * list is shown.
    */
   private Set<Long> usersMissingInfo = new HashSet<Long>();
   /**
    * Set once the user info fetch has been started, so unresolved ids are requested only once.
    */
   private boolean usersInfoRequested = false;
   /**
    * Ids of resolved users absent from the current user's friends list; rebuilt on each query pass
    * and read by onItemClick.
    */
   private Set<Long> notFriendUsers = new HashSet<Long>();

   /**
    * Rows are UserShortInfoView instances, reused through convertView when the list recycles them.
    */
   final BaseListAdapter<UserFriendInfo> adapter = new BaseListAdapter<UserFriendInfo>(null) {

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View view;
         if (convertView == null) {
            view = UserShortInfoView.inflateInstance(parent);
         } else {
            view = convertView;
         }

         UserFriendInfo friend = (UserFriendInfo) getItem(position);
         ((UserShortInfoView) view).setUserInfo(friend);
         return view;
      }

      @Override
      public long getItemId(int position) {
         UserFriendInfo f = (UserFriendInfo) getItem(position);
         // Returning the user id instead of the position makes the id argument of onItemClick the
         // user id.
         return f.friendUserId;
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The list and adapter must exist before displayUserFriends, whose result goes into the
      // adapter.
      initUI();

      Intent i = getIntent();

      setBarTitle(i.getStringExtra("com.sytanor.android.extra.USER_NAME"));
      users = i.getLongArrayExtra("likeUsers");

      displayUserFriends();
   }

   @Override
   protected void onUserLogout() {
      super.onUserLogout();
      finish();
   }

   @Override
   protected void onDestroy() {
      // Stops the fetch helper that getUsersShortInfo may have started.
      loadHelper.stop();
      super.onDestroy();
   }

   @Override
   public void setBarTitle(CharSequence userName) {
      // A name of "Ann" gives "Ann: " followed by the discussion string, while a null or empty
      // name gives the discussion string alone.
      super.setBarTitle(TextUtils.isEmpty(userName) ? getString(R.string.userFriends_discussion)
            : (userName + ": " + getString(R.string.userFriends_discussion)));
   }

   void displayUserFriends() {
      runManagedTask(0,
            new FwOrmliteTask<List<UserFriendInfo>>() {

               @Override
               protected List<UserFriendInfo> runQuery(FwOrmLiteHelper db) throws SQLException {

                  usersMissingInfo.clear();
                  // Sized for the case where every id resolves.
                  List<UserFriendInfo> likes = new ArrayList<UserFriendInfo>(users.length);
                  List<UserFriendInfo> friends = UserDataUtil.getCurrentUserFriendsInfo();

                  // Resolved users keep the order of the ids in the extra, and unresolved ones are
                  // skipped.
                  for (int i = 0; i < users.length; i++) {
                     UserFriendInfo u;
                     // The current user is built from the session's logged user rather than looked
                     // up in the database.
                     if (users[i] == UserSession.getCurrentUserId()) {
                        u = new UserFriendInfo();
                        u.friendUserId = users[i];
                        u.friendFirstAndLastName = UserSession.getLoggedUser().firstAndLastName;
                        u.imagePath = UserSession.getLoggedUser().imagePath;
                        u.friendNick = UserSession.getLoggedUser().nick;

                     } else {

                        final Dao<UserFriendInfo, ?> friendsDao = db.getDao(UserFriendInfo.class);
                        u = friendsDao.queryForFirst(friendsDao.queryBuilder()
                              .where()
                              .eq("friendUserId", users[i])
                              .prepare());

                        // Fallback for non-friends. Only nick, image and id are copied, so
                        // friendFirstAndLastName stays unset.
                        if (u == null) {
                           final Dao<UserInfoShort, ?> userDao = db.getDao(UserInfoShort.class);
                           UserInfoShort e = userDao.queryForFirst(userDao.queryBuilder()
                                 .where()
                                 .eq("id", users[i])
                                 .prepare());

                           if (e != null) {
                              u = new UserFriendInfo();
                              u.friendNick = e.nick;
                              u.imagePath = e.userImageUrl;
                              u.friendUserId = e.id;
                           }
                        }
                     }

                     if (u != null) {
                        likes.add(u);
                     } else {
                        usersMissingInfo.add(users[i]);
                     }
                  }

                  // Cleared before refilling, because this task runs again after the fetch.
                  notFriendUsers.clear();
                  // check for not friends
                  for (UserFriendInfo user : likes) {
                     if (!isFriend(user, friends)) notFriendUsers.add(user.friendUserId);
                  }

                  return likes;
               }

               // Linear scan by id, so the check costs the number of likes times the number of
               // friends.
               protected boolean isFriend(UserFriendInfo user, List<UserFriendInfo> friends) {
                  for (UserFriendInfo friend : friends) {
                     if (friend.friendUserId == user.friendUserId) return true;
                  }
                  return false;
               };

               @Override
               protected void afterQuery(List<UserFriendInfo> result) {
                  // If ids are unresolved before the fetch, the partial result is dropped. The
                  // fetch's update then calls displayUserFriends again.
                  if (!usersMissingInfo.isEmpty() && !usersInfoRequested) {
                     usersInfoRequested = true;
                     getUsersShortInfo();
                  } else if (result != null) {
                     adapter.swapData(result);
                  }
               }
            });
   }

   void getUsersShortInfo() {
      loadHelper.start(this, getString(R.string.dialog_loading));
   }

   /**
    * prepareMethods builds one GetUsersInfoShort from the ids in usersMissingInfo at that moment.
    * onMethodUpdated reruns the query, whose result afterQuery now shows because
    * usersInfoRequested is already set.
    */
   final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {

      @Override
      public void onMethodUpdated(ApiMethodCall<?> method) {
         displayUserFriends();
      }

      @Override
      protected ApiMethodCall<?>[] prepareMethods() {
         GetUsersInfoShort getUsers = new GetUsersInfoShort(usersMissingInfo
               .toArray(new Long[usersMissingInfo.size()]));
         return new ApiMethodCall<?>[] { getUsers };
      }
   };

   void initUI() {
      setContentView(R.layout.common_base_list_activity);

      list = (ListView) findViewById(R.id.listView);
      list.setAdapter(adapter);
      list.setOnItemClickListener(this);
   }

   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Taps on the current user do nothing. Other users open only if they are friends;
      // non-friends get a toast.
      if (id != UserSession.getCurrentUserId()) {
         if (!notFriendUsers.contains(id))ActivityUtil.openUserFriendInfoActivity(this, id, false);
         else Toast.makeText(this, R.string.toast_not_friend, Toast.LENGTH_SHORT).show();
      }
   }
}
