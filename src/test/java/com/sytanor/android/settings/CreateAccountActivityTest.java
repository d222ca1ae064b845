/*
 * Walks the three-step registration screen, reached from the login screen's create-account button,
 * against the server started before each test. step1 fills in e-mail and password and moves to
 * step 2. step2 fills in nick, names, sex, age and the first agreement and moves on. Each helper
 * ends with StandInHost.run, so the server's answer is applied before the asserts. The first test
 * registers, reads the new user back from the server through AccountCalls and opens the mailed
 * activation link; the second checks that the server's validation errors show beside their fields.
 */
package com.sytanor.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountCalls;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Reads the text of a view by id; the view must be a TextView or the cast fails.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Starts the login screen, taps the create-account container and returns the first activity
	 * that comes up after that.
	 */
	private static Activity openRegistration() throws Exception {
		Activity login = StandInHost.run(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).get(0);
		login.findViewById(R.id.createAccountButtonContainer).performClick();
		return StandInHost.run(null).get(0);
	}

	private static void step1(Activity create, String email, String password) throws Exception {
		((EditText) create.findViewById(R.id.email)).setText(email);
		((EditText) create.findViewById(R.id.passwd)).setText(password);
		create.findViewById(R.id.gotoStep2).performClick();
		StandInHost.run(null);
	}

	private static void step2(Activity create, String nick, String name, String surname) throws Exception {
		((EditText) create.findViewById(R.id.nick)).setText(nick);
		((EditText) create.findViewById(R.id.firstName)).setText(name);
		((EditText) create.findViewById(R.id.surname)).setText(surname);
		create.findViewById(R.id.isFemaleRadio).performClick();
		((Spinner) create.findViewById(R.id.age)).setSelection(10);
		create.findViewById(R.id.checkBoxFirstAgreement).performClick();
		create.findViewById(R.id.gotoStep3).performClick();
		StandInHost.run(null);
	}

	@Test
	public void aNewUserRegistersInThreeStepsAndActivatesTheAccountFromTheMailedLink() throws Exception {
		Activity create = openRegistration();
		assertEquals(CreateAccountActivity.class, create.getClass());
		step1(create, "dorota@example.com", "haslo123");
		step2(create, "dorota", "Dorota", "Nowa");

		// After step 2 the email label shows the address typed in step 1.
		assertEquals("dorota@example.com", text(create, R.id.emailLabel));
		// The server's record for the new nick holds the full name and the generated activation
		// code that the link needs.
		JSONObject user = AccountCalls.user(server, "dorota");
		assertEquals("Dorota Nowa", user.getString("name"));

		// The mailed link opens the activation screen through the manifest's VIEW filter.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sytanor.pl/aktywacja?email=dorota@example.com&av="
				+ user.getString("activationCode")));
		// Resolving the link through the package manager picks whatever activity the manifest's
		// VIEW filter names, so the test does not hard-code the activation screen's class.
		android.content.pm.ActivityInfo target = app.getPackageManager().resolveActivity(link, 0).activityInfo;
		link.setClassName(target.packageName, target.name);
		StandInHost.run(link);
		assertTrue(user.getBoolean("active"));
		// Confirming the dialog's positive button is what leads on to the login screen checked
		// next.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class, StandInHost.run(null).get(0).getClass());
	}

	@Test
	public void theServersValidationErrorsShowUnderTheirFields() throws Exception {
		Activity create = openRegistration();
		step1(create, "ania@example.com", "haslo123");
		// An address already registered on the server keeps the form on step 1 and shows the error
		// under the email field.
		assertEquals(create.getString(R.string.register_errorEmailRegistered), text(create, R.id.emailErrorLabel));

		// The same activity is reused: a second step1 with a fresh address gets past step 1.
		step1(create, "dorota@example.com", "haslo123");
		step2(create, "bartek", "Dorota", "N0wa");
		assertEquals(create.getString(R.string.register_errorNickTaken), text(create, R.id.nickErrorLabel));
		// A surname containing a digit yields the last-name error, shown in the name error label.
		assertEquals(create.getString(R.string.register_errorLastname), text(create, R.id.nameErrorLabel));
	}
}
