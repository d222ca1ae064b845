/*
 * Covers the reminder path for TV seances. The first test picks a lead time for tomorrow's 20:15
 * seance on channel 301 and reads back the stored TvScheduleNotification. It then runs
 * TvScheduleAlarmService with the intent the screen started and checks the alarm it arms. Finally
 * it moves the reminder's times so that it is due and replays the alarm's intent to get the posted
 * notification. The second test writes overdue reminders straight into the ORMLite DAO and runs
 * the service once. Each test assigns the server field, and tearDown stops it.
 */
package com.sytanor.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.cinema.FilmPageActivity;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.util.ActivityUtil;

import com.j256.ormlite.dao.Dao;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
// Tall enough for a whole day of a channel
@Config(qualifiers = "w400dp-h1400dp")
public class TvScheduleAlarmServiceTest {

	private StandInServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aLeadTimeChosenForASeanceArmsTheAlarmThatPostsTheReminder() throws Exception {
		server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		List<Activity> started = StandInHost.launch();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The day is SimpleDate's integer form of tomorrow; it is passed to openTvChannel and
		// later compared with reminder.day.
		int day = SimpleDate.fromCalendar(tomorrow).asInteger();
		ActivityUtil.openTvChannel(started.get(started.size() - 1), 301, day);
		// The channel screen is created from the intent taken off the application's queue of
		// started activities.
		TvTabsActivity tabs = (TvTabsActivity) StandInHost.run(shadowOf(app).getNextStartedActivity()).get(0);
		TvTabsActivityTest.rowOf(tabs, "Cisza nad rzeką (2024)").findViewById(R.id.scheduleButton).performClick();
		// 0, 5, 10, 15, 30, 60 and 90 minutes before: 15 is offered first
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		StandInHost.run(null);

		// get(0) takes the first row of the reminders table as the reminder just saved.
		TvScheduleNotification reminder = Sytanor.getOrmLiteHelper().getDao(TvScheduleNotification.class).queryForAll().get(0);
		assertEquals(day, reminder.day);
		// 15 minutes before, down to the whole minute
		assertEquals((reminder.timestamp - 15 * 60000) / 60000 * 60000, reminder.notificationTimestamp);
		// Once a reminder exists, the row's schedule button is selected, and the Scheduled tab
		// lists the seance.
		assertTrue(TvTabsActivityTest.rowOf(tabs, "Cisza nad rzeką (2024)").findViewById(R.id.scheduleButton).isSelected());
		tabs.findViewById(R.id.tvScheduled).performClick();
		StandInHost.run(null);
		assertTrue(StandInHost.shownTexts(tabs.findViewById(R.id.tabTarget)).contains("Cisza nad rzeką (2024)"));
		// Saving the reminder started the alarm service. The test builds the service and calls
		// onHandleIntent itself, on the test thread.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(TvScheduleAlarmService.class.getName(), start.getComponent().getClassName());
		TvScheduleAlarmService service = Robolectric.buildService(TvScheduleAlarmService.class, start).create().get();
		service.onHandleIntent(start);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The alarm is set ALARM_BEFORE milliseconds ahead of the reminder's notification time.
		assertEquals(reminder.notificationTimestamp - TvScheduleAlarmService.ALARM_BEFORE, alarms.peekNextScheduledAlarm().triggerAtTime);

		// The alarm fires: the reminder's time has come.
		long shift = reminder.notificationTimestamp - System.currentTimeMillis() - 5000;
		// Both times are moved back by the same shift. The notification time becomes now + 5000
		// ms, and the 15-minute gap to the seance is kept, which is why the text still reads "Za
		// 15 min".
		reminder.timestamp -= shift;
		reminder.notificationTimestamp -= shift;
		// The shifted times are written back, so the service reads them from the DAO.
		Sytanor.getOrmLiteHelper().getDao(TvScheduleNotification.class).update(reminder);
		// The intent saved inside the alarm's PendingIntent is replayed, as the alarm firing would
		// deliver it.
		service.onHandleIntent(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());

		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(TvScheduleAlarmService.NOTIFICATION_TAG, (int) reminder.tvSeanceId);
		assertNotNull(posted);
		assertEquals("Za 15 min na kanale TVP 1: Cisza nad rzeką (godz. 20:15)",
				posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("20:15 Cisza nad rzeką", posted.tickerText.toString());
		// The notification's content intent opens the film page of film 101, and afterwards the
		// stored reminder is marked notified.
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(FilmPageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(101L, open.getLongExtra("com.sytanor.android.extra.FILM_ID", 0));
		assertTrue(Sytanor.getOrmLiteHelper().getDao(TvScheduleNotification.class).queryForAll().get(0).notified);
	}

	@Test
	public void anAlarmThatFiresLatePostsItsReminderUnlessTheSeanceStartedOverFiveMinutesAgo() throws Exception {
		server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		// the start loads the channels that the reminders name
		StandInHost.launch();
		Dao<TvScheduleNotification, Long> reminders = Sytanor.getOrmLiteHelper().getDao(TvScheduleNotification.class);
		long now = System.currentTimeMillis();
		// Reminder 1 was due a minute ago, and its seance starts in a minute. Reminder 2 was due
		// twenty minutes ago, and its seance started ten minutes ago.
		reminders.create(reminder(1, now + 60000, now - 60000));
		reminders.create(reminder(2, now - 10 * 60000, now - 20 * 60000));

		// The service is run once, with an empty Intent.
		Robolectric.buildService(TvScheduleAlarmService.class).create().get().onHandleIntent(new Intent());

		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The seance starts in just under a minute: that rounds to one minute, not to "now".
		assertTrue(notifications.getNotification(TvScheduleAlarmService.NOTIFICATION_TAG, 1)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Za 1 min na kanale TVP 1: Seans 1 (godz. "));
		// Seance 2 began ten minutes ago, more than five, so nothing is posted for it.
		assertNull(notifications.getNotification(TvScheduleAlarmService.NOTIFICATION_TAG, 2));
		// Both reminders end up marked notified, including the one whose notification was dropped.
		assertTrue(reminders.queryForId(1L).notified);
		assertTrue(reminders.queryForId(2L).notified);
	}

	/**
	 * Builds a reminder for channel 301 titled "Seans" plus the seance id. The id is also the
	 * notification id that the second test looks up.
	 */
	private static TvScheduleNotification reminder(long seanceId, long timestamp, long notificationTimestamp) {
		TvScheduleNotification reminder = new TvScheduleNotification();
		reminder.tvSeanceId = seanceId;
		reminder.tvChannelId = 301;
		reminder.title = "Seans " + seanceId;
		reminder.timestamp = timestamp;
		reminder.notificationTimestamp = notificationTimestamp;
		return reminder;
	}
}
