package com.sytanor.android.c2dm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class C2DMBaseReceiverTest {

	public static class RecordingReceiver extends C2DMBaseReceiver {

		final List<String> calls = new ArrayList<String>();

		public RecordingReceiver() {
			super("test");
		}

		@Override
		public void onRegistered(Context context, String registrationId) {
			calls.add("registered " + registrationId);
		}

		@Override
		public void onUnregistered(Context context) {
			calls.add("unregistered");
		}

		@Override
		public void onError(Context context, String errorId) {
			calls.add("error " + errorId);
		}

		@Override
		protected void onMessage(Context context, Intent intent) {
			calls.add("message " + intent.getStringExtra("payload"));
		}
	}

	private static List<String> dispatch(String action, String extra, String value) {
		RecordingReceiver receiver = Robolectric.setupService(RecordingReceiver.class);
		receiver.onHandleIntent(new Intent(action).putExtra(extra, value));
		return receiver.calls;
	}

	@Test
	public void eachIntentReachesItsCallback() {
		assertEquals(Arrays.asList("registered abc"),
				dispatch("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "abc"));
		assertEquals(Arrays.asList("unregistered"),
				dispatch("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "com.sytanor.android"));
		assertEquals(Arrays.asList("error SERVICE_NOT_AVAILABLE"),
				dispatch("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE"));
		assertEquals(Arrays.asList("message hi"),
				dispatch("com.google.android.c2dm.intent.RECEIVE", "payload", "hi"));
	}
}
