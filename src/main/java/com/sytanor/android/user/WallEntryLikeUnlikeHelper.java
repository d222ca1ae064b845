/*
 * Sends like and unlike requests for a friend's film vote through the activity's API connection,
 * showing a loading dialog while a request runs and a retry dialog when it fails. Each request
 * gets a SetLikeCallback whose constructor cancels the callback still pending, so only one request
 * is tracked at a time. The retry dialog's positive button sends the same call again with the same
 * arguments. The wall-entry overloads also pass a successful result to an optional caller
 * callback.
 */
package com.sytanor.android.user;

import android.content.DialogInterface;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.post.AddVoteFilmFriendLike;
import com.sytanor.android.api.methods.post.RemoveVoteFilmFriendLike;
import com.sytanor.android.data.db.UserFriendFilmVote;

public class WallEntryLikeUnlikeHelper {

   final ApiClientActivity activity;

   /**
    * Callback of the request in flight, or null when none is pending.
    */
   ApiMethodCallback setLikeCallback;

   public WallEntryLikeUnlikeHelper(ApiClientActivity activity) {
      super();
      this.activity = activity;
   }

   /**
    * Kills the pending callback and hides its dialog. Does nothing when none is pending.
    */
   public void clearCallback(){
      if (setLikeCallback != null) {
         setLikeCallback.kill();
         activity.clearLoadingDialog();
         setLikeCallback = null;
      }
   }

   public void like(final long friendUserId, final long filmId) {
      // Building the SetLikeCallback clears the previous request and shows the dialog before the
      // request is sent.
      ApiMethodCall<?> method = new AddVoteFilmFriendLike(friendUserId, filmId, new SetLikeCallback(true) {

         @Override
         protected void onRetry() {
            like(friendUserId, filmId);
         }
      });

      sendPost(method);
   }

   public void unlike(final long friendUserId, final long filmId) {
      ApiMethodCall<?> method = new RemoveVoteFilmFriendLike(friendUserId, filmId, new SetLikeCallback(false) {

         @Override
         protected void onRetry() {
            unlike(friendUserId, filmId);
         }
      });

      sendPost(method);
   }

   public void like(final UserFriendFilmVote wallEntry, final ApiMethodCallback callback) {
      ApiMethodCall<?> method = new AddVoteFilmFriendLike(wallEntry, new SetLikeCallback(true){

         @Override
         protected void onRetry() {
            like(wallEntry, callback);
         }

         @Override
         protected void onSuccess(ApiMethodCall<?> method) {
            if ( callback != null ) {
               callback.onMethodReturn(method);
            }
         }

      });

      sendPost(method);
   }

   public void like(final UserFriendFilmVote wallEntry) {
      like(wallEntry, null);
   }

   public void unlike(final UserFriendFilmVote wallEntry) {
      unlike(wallEntry, null);
   }

   public void unlike(final UserFriendFilmVote wallEntry,  final ApiMethodCallback callback) {

      ApiMethodCall<?> method = new RemoveVoteFilmFriendLike(wallEntry, new SetLikeCallback(false){

         @Override
         protected void onRetry() {
            unlike(wallEntry, callback);
         }

         @Override
         protected void onSuccess(ApiMethodCall<?> method) {
            if ( callback != null ) {
               callback.onMethodReturn(method);
            }
         }
      });

      sendPost(method);
   }

   void sendPost(ApiMethodCall<?> method) {
      activity.getApiServiceConnection().sendMethodsPost(method);
   }


   /**
    * Handles one request's result and also acts as the click listener for its retry dialog.
    */
   abstract class SetLikeCallback extends ApiMethodCallback implements DialogInterface.OnClickListener {

      SetLikeCallback(boolean likeOn) {
         super(activity);
         // Runs before setLikeCallback is set to this, so the older callback is killed, not the
         // new one.
         clearCallback();
         activity.showLoadingDialog(!likeOn ? activity.getString(R.string.dialog_unliking) : activity
               .getString(R.string.dialog_liking));
         setLikeCallback = this;
      }

      protected void onSuccess(ApiMethodCall<?> method) {
      }

      protected void onFail() {
      }

      @Override
      public void onMethodReturn(ApiMethodCall<?> method) {
         // Cleared first, so a later clearCallback leaves this finished callback alone.
         setLikeCallback = null;
         activity.clearLoadingDialog();
         // On failure this object is passed as the retry dialog's listener, so its buttons reach
         // onClick.
         if ( method.isSuccess() )
            onSuccess(method);
         else
            activity.showRetryLoadDialog(this, method);
      }

      public void onClick(DialogInterface dialog, int which) {
         switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
               onRetry();
               break;

            // onFail is empty by default, and none of the subclasses here override it.
            case DialogInterface.BUTTON_NEGATIVE:
               onFail();
               break;
         }
      }

      protected abstract void onRetry();

   }
}
