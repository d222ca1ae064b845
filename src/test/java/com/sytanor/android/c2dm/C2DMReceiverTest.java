/*
 * Follows push messages from the device's registration through their delivery to the app's screens
 * and notifications, with the test sending the intents the push service would.
 * nextPushServiceRequest takes started services until one addressed to the gsf package. deliver
 * broadcasts an intent, idles the main looper, finds the started C2DMReceiver service intent and
 * runs onHandleIntent on a new service directly. message builds a RECEIVE intent with a payload, a
 * type "t" and key-value extras. Tests check the server's account properties, the unread counter
 * on home, and the Intents saved in the notifications. Each test starts the server itself; stop
 * ends it.
 */
package com.sytanor.android.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sytanor.android.HomeActivity;
import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.WelcomeActivity;
import com.sytanor.android.settings.LoginActivity;
import com.sytanor.android.user.UserFriendInfoActivity;
import com.sytanor.android.user.UserFriendRequestActivity;
import com.sytanor.android.user.UserFriendsActivity;
import com.sytanor.android.user.UserScreens;
import com.sytanor.android.user.VoteFilmFriendActivity;
import com.sytanor.android.util.ActivityUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountCalls;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@After
	public void stop() {
		server.stop();
	}

	/** The next request that the app sent to the push service (the Google services package). */
	private Intent nextPushServiceRequest() {
		Intent intent;
		// The empty loop body drops started services for other packages; the result is null once
		// none are left.
		while ((intent = shadowOf(app).getNextStartedService()) != null && !"com.google.android.gsf".equals(intent.getPackage())) {
		}
		return intent;
	}

	/** The push service's part: its broadcast to the app, which the app hands on to its service. */
	private void deliver(Intent broadcast) {
		// The app's package goes on as a category, as on a broadcast from the push service, before
		// the broadcast is sent to the app.
		app.sendBroadcast(broadcast.addCategory("com.sytanor.android"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Skips started services until the one for C2DMReceiver; intents without a component, such
		// as requests to the push service, are passed over.
		while ((service = shadowOf(app).getNextStartedService()).getComponent() == null
				|| !service.getComponent().getClassName().equals(C2DMReceiver.class.getName())) {
		}
		// Handles the intent at once on the test thread, so its effects can be checked right after
		// deliver returns.
		Robolectric.setupService(C2DMReceiver.class).onHandleIntent(service);
	}

	private static Intent message(String type, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "Wiadomość").putExtra("t", type);
		// Extras come in key-value pairs: "f", "101", "u", "502" sets f to 101 and u to 502; an
		// odd count throws ArrayIndexOutOfBoundsException at the last key.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	@Test
	public void loginRegistersTheDeviceOnTheServerAndLogoutUnregistersIt() throws Exception {
		server = StandInHost.start();
		Activity login = UserScreens.logIn("ania", "kino123");
		// The login makes the app ask the push service for a registration.
		assertEquals("com.google.android.c2dm.intent.REGISTER", nextPushServiceRequest().getAction());

		// The registration reply carries the device id, and run lets the app send it to the
		// server, which keeps it as c2dm.deviceId in the account's properties.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "dev-501"));
		StandInHost.run(null);
		JSONObject properties = AccountCalls.user(server, "ania").getJSONObject("properties");
		assertEquals("dev-501", properties.getString("c2dm.deviceId"));

		// The logout removes the device id on the server and asks the push service to unregister;
		// the later "unregistered" reply must not put the id back.
		ActivityUtil.runLogoutActivity(login);
		StandInHost.run(shadowOf(login).getNextStartedActivity());
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", nextPushServiceRequest().getAction());
		assertFalse(properties.has("c2dm.deviceId"));
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.sytanor.android"));
		StandInHost.run(null);
		assertFalse(properties.has("c2dm.deviceId"));
	}

	@Test
	public void aMessageWhileTheAppIsOpenRefreshesTheUnreadCounter() throws Exception {
		server = StandInHost.start();
		Activity home = StandInHost.launch().get(2);
		assertEquals(HomeActivity.class, home.getClass());
		UserScreens.logIn("ania", "kino123");

		// A "vl" message with unread 3 arrives while home is open: the count goes to Sytanor's
		// unreadNotificationsCount and to the counter view, and no notification is posted.
		deliver(message("vl", "f", "101", "u", "502", "unread", "3"));
		// Runs the main looper's pending work, so the counter view is updated before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, Sytanor.getApp().unreadNotificationsCount);
		assertEquals("3", ((TextView) home.findViewById(R.id.notificationsCounter)).getText().toString());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	/** The screen that the notification of the message opens, with the extras it hands on. */
	private Intent opened(Intent message) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing all notifications first makes index 0 this message's notification.
		manager.cancelAll();
		deliver(message);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Wiadomość", shadowOf(notification).getContentText());
		// The Intent held by the notification's PendingIntent names the screen the tap opens and
		// carries its extras.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void aMessageInTheBackgroundPostsANotificationThatOpensItsScreen() throws Exception {
		server = StandInHost.start();
		// Logged out, any message leads to the login.
		assertEquals(LoginActivity.class.getName(), opened(message("vl", "f", "101", "u", "502")).getComponent().getClassName());

		UserScreens.logIn("ania", "kino123");
		// No screen of the app is in the foreground.
		Sytanor.getApp().currentActivity = null;

		Intent vote = opened(message("vl", "f", "101", "u", "502"));
		assertEquals(VoteFilmFriendActivity.class.getName(), vote.getComponent().getClassName());
		assertEquals(101, vote.getLongExtra("com.sytanor.android.extra.FILM_ID", -1));
		assertEquals(502, vote.getLongExtra("com.sytanor.android.extra.USER_ID", -1));

		// A second message on another vote: each of the two notifications opens its own vote.
		deliver(message("vcm", "f", "102", "u", "503"));
		Set<Long> films = new HashSet<Long>();
		for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			films.add(shadowOf(shown.contentIntent).getSavedIntent().getLongExtra("com.sytanor.android.extra.FILM_ID", -1));
		}
		assertEquals(new HashSet<Long>(Arrays.asList(101L, 102L)), films);

		// For "ci", key i becomes the invitationId extra (7) and n the nick.
		Intent invitation = opened(message("ci", "i", "7", "n", "bartek", "p", "/u/502.1.jpg"));
		assertEquals(UserFriendRequestActivity.class.getName(), invitation.getComponent().getClassName());
		assertEquals(7, invitation.getLongExtra("invitationId", -1));
		assertEquals("bartek", invitation.getStringExtra("nick"));

		// For "cia", key i becomes notification.friendId.
		Intent friend = opened(message("cia", "i", "502"));
		assertEquals(UserFriendInfoActivity.class.getName(), friend.getComponent().getClassName());
		assertEquals(502, friend.getLongExtra("notification.friendId", -1));

		// "fbif" opens the friends list; a type with no screen of its own, such as "other", opens
		// WelcomeActivity.
		assertEquals(UserFriendsActivity.class.getName(), opened(message("fbif")).getComponent().getClassName());
		assertEquals(WelcomeActivity.class.getName(), opened(message("other")).getComponent().getClassName());
		// A vote message without its user opens the start too.
		assertEquals(WelcomeActivity.class.getName(), opened(message("vl", "f", "101")).getComponent().getClassName());
	}
}
