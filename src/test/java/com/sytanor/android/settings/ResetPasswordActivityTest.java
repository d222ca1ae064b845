/*
 * Drives the password-reset screen, opened from the login screen's forgot-password link. send
 * types an address, taps the reset button and waits with StandInHost.run. The test checks three
 * cases: the confirmation after a first request, the refusal of a repeat request for the same
 * address, and the error for an address the server does not know.
 */
package com.sytanor.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountCalls;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

	private static void send(Activity reset, String email) throws Exception {
		((EditText) reset.findViewById(R.id.email)).setText(email);
		reset.findViewById(R.id.resetPasswordButton).performClick();
		StandInHost.run(null);
	}

	@Test
	public void theResetMailGoesOutOnceAWhileAndOnlyToAKnownAddress() throws Exception {
		StandInServer server = StandInHost.start();
		Activity login = StandInHost.run(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).get(0);
		login.findViewById(R.id.login_forgot_password).performClick();
		Activity reset = StandInHost.run(null).get(0);

		send(reset, "ania@example.com");
		// A successful request shows the confirmation view with the address and leaves a reset
		// timestamp on the server's user record.
		assertEquals(View.VISIBLE, reset.findViewById(R.id.confirmationContainer).getVisibility());
		assertEquals("ania@example.com", ((TextView) reset.findViewById(R.id.emailLabel)).getText().toString());
		assertTrue(AccountCalls.user(server, "ania").has("passwordResetAt"));

		// The resend link goes back to the form, so the same address is sent again right away and
		// the server refuses it as too early.
		reset.findViewById(R.id.resendLabel).performClick();
		send(reset, "ania@example.com");
		TextView error = (TextView) reset.findViewById(R.id.emailErrorLabel);
		assertEquals(reset.getString(R.string.reset_password_error_retryTooEarly), error.getText().toString());
		// The same error label is reused for the unknown-address message.
		send(reset, "nikt@example.com");
		assertEquals(reset.getString(R.string.reset_password_error_emailNonExistent), error.getText().toString());
		server.stop();
	}
}
