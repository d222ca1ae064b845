/*
 * Raises status-bar notifications for stored TV schedule entries and keeps one wake-up alarm
 * pending that restarts the service shortly before the next entry is due. Each run of
 * onHandleIntent sends every unnotified entry whose notification time falls within the next
 * ALARM_BEFORE milliseconds, marking each one as notified in the database. It then sets the next
 * alarm from the nearest later entry. sendNotification builds the text and a tap target from
 * createNotificationIntent, and doScheduleNext replaces any alarm set before. start begins the
 * chain, which stops once TvUtil finds no later entry.
 */
package com.sytanor.android.tv;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.sytanor.android.R;
import com.sytanor.android.cinema.FilmPageActivity;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.util.TvUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TvScheduleAlarmService extends IntentService {

    public static final String NOTIFICATION_TAG = "userTvScheduleNotification";
    /**
     * Lead time in milliseconds (10 s). It is the width of the look-ahead window in which entries
     * are sent, and how far ahead of an entry's notification time the next alarm is set.
     */
    public static final long ALARM_BEFORE = 10000;
    private static final String NAME = "UserTvScheduleAlarmService";

    public static void start(Context ctx) {
        ctx.startService(createStartIntent(ctx));
    }

    private static Intent createStartIntent(Context ctx) {
        Intent i = new Intent(ctx, TvScheduleAlarmService.class);
        // The explicit package and class bind the intent to this app's own service; doScheduleNext
        // reuses the same intent for its alarm.
        i.setPackage("com.sytanor.android");
        return i;
    }

    public TvScheduleAlarmService() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long current = System.currentTimeMillis();
        try {
            maybeBroadcastNotification(current);
            // Entries up to current + ALARM_BEFORE were just handled, so the next alarm is based
            // on the nearest future entry TvUtil finds from that point. If there is none, no alarm
            // is set and the service is not started again until start is called.
            TvScheduleNotification n = TvUtil.getNearestFutureTvScheduleNotication(current + ALARM_BEFORE);
            if (n != null) {
                // Example: with current = 1,000,000 and the next entry at 1,050,000, the alarm
                // fires at 1,040,000, and that run's window, ending at 1,050,000, includes the
                // entry.
                doScheduleNext(n.notificationTimestamp - ALARM_BEFORE);
            }
        } catch (SQLException ex) {
            // A database error retries the whole run after ALARM_BEFORE instead of leaving no
            // alarm pending.
            doScheduleNext(current + ALARM_BEFORE);
        }
    }

    /**
     * Sends notifications for not yet notified seances due by the end of the next ALARM_BEFORE
     * milliseconds.
     */
    private void maybeBroadcastNotification(final long now) throws SQLException {
        VoidOrmLiteHelperAction actionDBRead = new VoidOrmLiteHelperAction() {

            @Override
            public void doWithHelperInternal(FwOrmLiteHelper ormHelper) throws SQLException {
                Dao<TvScheduleNotification, ?> dao = ormHelper.getDao(TvScheduleNotification.class);

                // all notifications due by the end of the window, also those an alarm that fired
                // late has passed
                List<TvScheduleNotification> notifications = dao.queryBuilder().where().eq("notified", false)
                        .and().le("notificationTimestamp", now + ALARM_BEFORE).query();
                if (notifications.size() > 0) {
                    // Channels are loaded only when there is something to send; the notification
                    // text reads seance.channel.name.
                    TvUtil.loadChannels(notifications);

                    for (TvScheduleNotification n : notifications) {
                        // Only the first entry of the batch gets the notification sound, so
                        // several entries due together play one sound.
                        sendNotification(n, now, dao, notifications.indexOf(n) == 0);
                    }
                }
            }
        };

        OrmLiteTemplate.doHelperAction(actionDBRead);
    }

    private void sendNotification(TvScheduleNotification seance, long now, Dao<TvScheduleNotification, ?> dao,
                                  boolean first) throws SQLException {

        Log.d(NOTIFICATION_TAG, "sendNotification@" + SimpleDateFormat.getTimeInstance().format(new Date(now)) + " for " + seance.title);
        Notification n = new Notification(R.drawable.status_icon, seance.getTime() + " " + seance.title, now);

        // Tapping the notification also removes it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // assuming it's being broadcasted in advance
        int minutes = Math.round((seance.timestamp - now) / (60f * 1000));

        // minutes counts to the seance's start (timestamp, not the notificationTimestamp the query
        // used), rounded. 3.4 minutes ahead gives 3 and the countdown text, and −2 gives the "now"
        // text. −5.6 rounds to −6, so an entry that started more than about five minutes ago is
        // only marked notified, with nothing shown.
        if (minutes < -5) {
            // should not be notified
            seance.notified = true;
            // Marking it notified keeps the query of later runs from picking it up again.
            dao.update(seance);
        } else {
            String txt;
            if (minutes > 0) {
                txt = getResources().getString(R.string.tv_notificaton_text,
                        minutes, seance.title, seance.channel.name, seance.getTime());
            } else {
                // it's live
                txt = getResources().getString(R.string.tv_notificaton_text_now,
                        seance.title, seance.channel.name);
            }
            n.setLatestEventInfo(getApplicationContext(), seance.title,
                    txt, createNotificationIntent(seance));
            if (first) {
                n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The seance id, cast to int, is the notification id under NOTIFICATION_TAG, so a
            // repeated notify for the same seance replaces its earlier notification instead of
            // adding another.
            nm.notify(NOTIFICATION_TAG, (int) (long) seance.getId(), n);
            seance.notified = true;
            dao.update(seance);
        }
    }

    private PendingIntent createNotificationIntent(TvScheduleNotification seance) {
        Intent i;
        // Entries without a film open the channel's schedule in TvTabsActivity for the entry's
        // day; entries with a film open that film's page.
        if (seance.filmId == null) {
            // channel
            i = new Intent(this, TvTabsActivity.class);
            i.putExtra("com.sytanor.android.extra.TV_CHANNEL_ID", seance.tvChannelId);
            i.putExtra("com.sytanor.android.extra.DAY", seance.day);
        } else {
            i = new Intent(this, FilmPageActivity.class);
            i.putExtra("com.sytanor.android.extra.FILM_ID", seance.filmId);
        }
        // Using the seance id as request code gives each seance its own PendingIntent, so
        // different notifications do not share one intent carrying the first seance's extras.
        // FLAG_ONE_SHOT lets each be used once.
        PendingIntent pi = PendingIntent.getActivity(this, (int) (long) seance.getId(),
                i, PendingIntent.FLAG_ONE_SHOT);
        return pi;
    }

    private void doScheduleNext(long when) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same start intent always names the same alarm.
        // FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so only the latest scheduled
        // time stays in effect.
        PendingIntent pi = PendingIntent.getService(this, 0,
                createStartIntent(this), PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP reads when as wall-clock milliseconds, matching System.currentTimeMillis in
        // onHandleIntent, and wakes the device.
        am.set(AlarmManager.RTC_WAKEUP, when, pi);
    }
}
