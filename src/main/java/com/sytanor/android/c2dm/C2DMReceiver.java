/*
 * Handles push messages. Registration results are forwarded to the server through C2DMessaging.
 * Each incoming message either updates the in-app unread count when
 * Sytanor.getApp().currentActivity is set, or posts a system notification whose tap opens a screen
 * chosen from the message's "t" type extra. Notification ids come from one static counter shared
 * by every message in the process, so each post gets its own id and PendingIntent request code.
 */
package com.sytanor.android.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.WelcomeActivity;
import com.sytanor.android.api.methods.get.GetNotificationsCount;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.settings.LoginActivity;
import com.sytanor.android.user.UserFriendInfoActivity;
import com.sytanor.android.user.UserFriendRequestActivity;
import com.sytanor.android.user.UserFriendsActivity;
import com.sytanor.android.user.VoteFilmFriendActivity;

public class C2DMReceiver extends C2DMBaseReceiver {

    /**
     * Type codes compared with the "t" extra in onMessage; "ci", "cir" and "cia" are compared as
     * literals instead.
     */
    private static final String
            COMMENT_MY_VOTE = "vcm",
            FACEBOOK_IMPORTED_FRIENDS = "fbif",
            FACEBOOK_FOUND_FRIEND = "fbff",
            LIKE_VOTE = "vl",
            COMMENT_VOTE = "vc";
            
            
    private static final int iconResId = R.drawable.status_icon;
    /**
     * Raised by one after each posted notification; it starts at 0 and lasts only as long as the
     * process.
     */
    private static int notification_id = 0;

    public C2DMReceiver() {
        super("c2dmReceiverIntentService");
    }

    @Override
    public void onRegistered(Context context, String deviceRegistrationID) {
        C2DMessaging.registerOnServer(context, deviceRegistrationID);
    }

    @Override
    public void onUnregistered(Context context) {
        C2DMessaging.unregisterOnServer(context);
    }

    @Override
    public void onError(Context context, String errorId) {
        // Only broadcasts a UI-update action; the error id is not passed on.
        context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));
    }

    @Override
    protected void onMessage(Context aContext, Intent aIntent) {
        String payload = aIntent.getStringExtra("payload");
        // The push service delivers every extra as a string. A missing "unread" extra counts as 0,
        // which also skips the sound below.
        String unread = aIntent.getStringExtra("unread");
        Integer unreadNotificationsCount = unread == null ? 0 : Integer.valueOf(unread);

        // Ustawiamy liczbe nie przeczytanych powiadomien.
        if (Sytanor.getApp().currentActivity != null) {

            // When logged out with an activity showing, the message is dropped: no count
            // broadcast, no sound and no notification.
            if(UserSession.isLoggedIn()) {
                GetNotificationsCount.broadcastNotificationsCount(unreadNotificationsCount);


                // Odtworz domyslny dzwiek powiadomienia.
                if (unreadNotificationsCount > 0) {
                    // Any failure getting or playing the ringtone is swallowed, for example a null
                    // Ringtone, so the count broadcast above still stands.
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                    }
                }
            }
        } else {

            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            long when = System.currentTimeMillis();

            // This object only carries the defaults flags into the builder below, which replaces
            // it before posting.
            Notification notification = new Notification(R.drawable.status_icon, payload, when);

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Domyslny dzwiek powiadomienia.
            notification.defaults |= Notification.DEFAULT_SOUND;

            Intent in = null;

            // A logged-out user always gets LoginActivity, whatever the type.
            if (UserSession.isLoggedIn()) {

                String type = aIntent.getStringExtra("t");

                if (COMMENT_MY_VOTE.equals(type) || COMMENT_VOTE.equals(type) || LIKE_VOTE.equals(type)) {
                    String filmId  = aIntent.getStringExtra("f");
                    String userId  = aIntent.getStringExtra("u");

                    // An empty or missing film or user id builds no intent, so the WelcomeActivity
                    // fallback applies.
                    if (filmId != null && !"".equals(filmId) && userId != null && !"".equals(userId))  {
                        in = new Intent(aContext, VoteFilmFriendActivity.class);
                        // Long.valueOf throws NumberFormatException for a non-numeric id, and
                        // nothing here catches it.
                        in.putExtra("com.sytanor.android.extra.FILM_ID", Long.valueOf(filmId));
                        in.putExtra("com.sytanor.android.extra.USER_ID", Long.valueOf(userId));
                    }
                    } else if ("ci".equals(type) || "cir".equals(type)) {


                    in = new Intent(aContext, UserFriendRequestActivity.class);

                    // NO_HISTORY keeps the friend-request screen out of the back stack once the
                    // user leaves it.
                    in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // Here "i" holds an invitation id, while the "cia" and "fbff" branches read it
                    // as a friend's user id.
                    in.putExtra("invitationId", Long.valueOf(aIntent.getStringExtra("i")));
                    in.putExtra("nick", aIntent.getStringExtra("n"));
                    in.putExtra("thumb", aIntent.getStringExtra("p"));


                } else if ("cia".equals(type)) {

                    String friendUserId = aIntent.getStringExtra("i");

                    in = new Intent(aContext, UserFriendInfoActivity.class);
                    in.putExtra("notification.friendId", Long.valueOf(friendUserId));
                } else if(FACEBOOK_IMPORTED_FRIENDS.equals(type)){
                    in = new Intent(aContext, UserFriendsActivity.class);
                } else if (FACEBOOK_FOUND_FRIEND.equals(type)) {
                    String friendUserId = aIntent.getStringExtra("i");

                    in = new Intent(aContext, UserFriendInfoActivity.class);
                    in.putExtra("notification.friendId", Long.valueOf(friendUserId));
                }

            } else {
                in = new Intent(aContext, LoginActivity.class);
            }

            // Unknown or missing types, and vote types with empty ids, fall back to
            // WelcomeActivity.
            if (in == null) {
                in = new Intent(aContext, WelcomeActivity.class);
            }

            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new one.
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // The notification's id is the request code, so notifications aimed at the same
            // activity keep their own PendingIntents and extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, notification_id, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Only the defaults of the first Notification are kept; auto-cancel is set again
            // through setAutoCancel.
            notification = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.status_icon)
                    .setTicker(payload)
                    .setWhen(when)
                    .setContentTitle("Sytanor")
                    .setContentText(payload)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setDefaults(notification.defaults)
                    .build();

            // The tag plus a fresh id gives each message its own entry instead of replacing the
            // last one. For example, the first message posts id 0 and leaves the counter at 1.
            mgr.notify("PUSH_NOTIFICATION_TAG", notification_id++, notification);


        }
    }



}
