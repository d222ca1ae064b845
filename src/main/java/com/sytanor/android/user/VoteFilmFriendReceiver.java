/*
 * Base receiver for the results of the three friend-vote API methods. It ignores broadcasts whose
 * status is not a success, reads the film and user ids from the extras, and hands them by action
 * to onLike, onComment or onUnLike, which subclasses implement. getApiFilter supplies the matching
 * filter for registering it.
 */
package com.sytanor.android.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytanor.android.api.ApiMethodCall;

public abstract class VoteFilmFriendReceiver extends BroadcastReceiver {

   /**
    * One static filter shared by all subclasses, matching one category and three actions.
    * getApiFilter returns this same instance on every call.
    */
   final static IntentFilter apiVoteFilter = new IntentFilter();
   static {
      apiVoteFilter.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
      apiVoteFilter.addAction("com.sytanor.android.action.API_ADD_VOTE_FILM_FRIEND_LIKE");
      apiVoteFilter.addAction("com.sytanor.android.action.API_ADD_VOTE_FILM_FRIEND_COMMENT");
      apiVoteFilter.addAction("com.sytanor.android.action.API_REMOVE_VOTE_FILM_FRIEND_LIKE");
   }

   public static IntentFilter getApiFilter() {
      return apiVoteFilter;
   }

   public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // A missing status arrives as 0 and is judged by ApiMethodCall.isSuccess.
      final int status = intent.getIntExtra("com.sytanor.android.extra.API_METHOD_STATUS", 0);
      if ( ApiMethodCall.isSuccess(status) ) {
         // Missing film, user or friend ids come through as -1.
         long filmId = intent.getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
         long userId = intent.getLongExtra("com.sytanor.android.extra.USER_ID", -1);

         // Only like and unlike carry a friend user id. Any action outside the three is dropped
         // silently.
         if (action.equals("com.sytanor.android.action.API_ADD_VOTE_FILM_FRIEND_LIKE")) {
            long friendId = intent.getLongExtra("com.sytanor.android.extra.FRIEND_USER_ID", -1);
            onLike(filmId, userId, friendId);
         } else if (action.equals("com.sytanor.android.action.API_ADD_VOTE_FILM_FRIEND_COMMENT")) {
            onComment(filmId, userId);
         } else if (action.equals("com.sytanor.android.action.API_REMOVE_VOTE_FILM_FRIEND_LIKE")) {
            long friendId = intent.getLongExtra("com.sytanor.android.extra.FRIEND_USER_ID", -1);
            onUnLike(filmId, userId, friendId);
         }
      }
     }

   public abstract void onLike(long filmId, long userId, long friendId);

   public abstract void onUnLike(long filmId, long userId, long friendId);

   public abstract void onComment(long filmId, long userId);
}
