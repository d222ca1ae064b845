/*
 * Sends API method objects through an ApiServiceConnection built on the Robolectric application to
 * the StandInServer started for each test, and checks how each call ends. Every test sends with
 * sendMethodsGet or sendMethodsPost and waits with StandInHost.awaitFinished. It then reads
 * getStatus, getFailureException or getStatusInfo, together with what the call left behind: rows
 * in the ORMLite tables, the login cookie or UserSession. Sending the same GET twice shows the two
 * cache outcomes, and stopping or restarting the server gives the failure statuses.
 */
package com.sytanor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.api.connection.ApiServiceConnection;
import com.sytanor.android.api.exception.ApiResponseRemoteException;
import com.sytanor.android.api.methods.get.GetAllCities;
import com.sytanor.android.api.methods.get.GetPopularFilms;
import com.sytanor.android.api.methods.get.GetUserProperties;
import com.sytanor.android.api.methods.get.GetUserFilmVotes;
import com.sytanor.android.api.methods.post.Login;
import com.sytanor.android.api.methods.post.Logout;
import com.sytanor.android.data.db.City;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.flat.UserSession;

import java.net.SocketException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Method batches sent through ApiServiceConnection to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

	private StandInServer server;
	/**
	 * Made anew in setUp from the application context; every test sends through it.
	 */
	private ApiServiceConnection connection;

	@Before
	public void setUp() throws Exception {
		server = StandInHost.start();
		connection = new ApiServiceConnection(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void answerWithACacheHintIsServedFromTheCacheNextTime() throws Exception {
		GetPopularFilms first = new GetPopularFilms();
		connection.sendMethodsGet(first);
		// Status and results are read only after awaitFinished returns for that method.
		StandInHost.awaitFinished(first);
		GetPopularFilms second = new GetPopularFilms();
		connection.sendMethodsGet(second);
		StandInHost.awaitFinished(second);

		assertEquals(ApiMethodCall.STATUS_SUCCESS_UPDATED, first.getStatus());
		// The second GetPopularFilms makes no request and is answered from the cache, with as many
		// entries as the first answer.
		assertEquals(ApiMethodCall.STATUS_SUCCESS_NO_REQUEST_NEEDED, second.getStatus());
		assertEquals(first.getCachedResult().size(), second.getCachedResult().size());
	}

	@Test
	public void versionedListIsSavedAndThenReportedCurrent() throws Exception {
		GetAllCities first = new GetAllCities();
		connection.sendMethodsGet(first);
		StandInHost.awaitFinished(first);
		GetAllCities second = new GetAllCities();
		connection.sendMethodsGet(second);
		StandInHost.awaitFinished(second);

		assertEquals(ApiMethodCall.STATUS_SUCCESS_UPDATED, first.getStatus());
		// The first answer was saved: the City row with id 2 is named "Kraków". The second call
		// then reports the list as current rather than reloading it.
		assertEquals("Kraków", Sytanor.getOrmLiteHelper().getDao(City.class).queryForEq(City.CITY_ID, 2L).get(0).name);
		assertEquals(ApiMethodCall.STATUS_SUCCESS_NO_UPDATE_NEEDED, second.getStatus());
	}

	@Test
	public void loginSessionCarriesLaterCallsUntilLogout() throws Exception {
		Login login = new Login("ania", "kino123", true);
		connection.sendMethodsPost(login);
		StandInHost.awaitFinished(login);

		assertEquals(ApiMethodCall.STATUS_SUCCESS_ACTION_EXECUTED, login.getStatus());
		assertTrue(UserSession.isLoggedIn());
		// The login leaves the "_artuser_prm" cookie in PersistentCookieStore; the later calls in
		// this test run under that session.
		assertNotNull(PersistentCookieStore.getCookieValue("_artuser_prm"));

		GetUserFilmVotes own = new GetUserFilmVotes();
		GetUserFilmVotes unknown = new GetUserFilmVotes(999);
		// Two methods go in one batch: the failure of the one for id 999 stays with that method,
		// while the other succeeds and stores the user's 2 votes.
		connection.sendMethodsGet(own, unknown);
		StandInHost.awaitFinished(own, unknown);

		assertEquals(ApiMethodCall.STATUS_SUCCESS_UPDATED, own.getStatus());
		assertEquals(2, Sytanor.getOrmLiteHelper().getDao(UserFilmVote.class).queryForAll().size());
		assertEquals(ApiMethodCall.STATUS_FAILURE_METHOD_SERVER_SIDE, unknown.getStatus());
		// The message joins the remote exception's name and data, here NotFound and 999.
		assertEquals("ApiMethodRemoteException [ name: NotFound, data: 999 ]", unknown.getFailureException().getMessage());

		Logout logout = new Logout();
		connection.sendMethodsPost(logout);
		StandInHost.awaitFinished(logout);

		assertEquals(ApiMethodCall.STATUS_SUCCESS_ACTION_EXECUTED, logout.getStatus());
		assertFalse(UserSession.isLoggedIn());
	}

	@Test
	public void sessionThatTheServerEndedGivesInvalidSession() throws Exception {
		Login login = new Login("ania", "kino123", false);
		connection.sendMethodsPost(login);
		StandInHost.awaitFinished(login);
		// The restarted server listens on the port taken from FW_BASE_URL, so the app reaches it
		// at the same address, but the earlier login's session is expected to be unknown there.
		server.stop();
		server = StandInServer.start(java.net.URI.create(Sytanor.FW_BASE_URL).getPort());

		GetUserProperties properties = new GetUserProperties();
		connection.sendMethodsGet(properties);
		StandInHost.awaitFinished(properties);

		// The call with the old session gives INVALID_LOGGED_USER and also logs the app out.
		assertEquals(ApiMethodCall.STATUS_FAILURE_INVALID_LOGGED_USER, properties.getStatus());
		assertFalse(UserSession.isLoggedIn());
	}

	@Test
	public void wrongPasswordFailsTheWholeResponseWithTheServerMessage() throws Exception {
		Login login = new Login("ania", "wrong", true);
		connection.sendMethodsPost(login);
		StandInHost.awaitFinished(login);

		// A bad password fails the whole response (RESPONSE_SERVER_SIDE) rather than the method
		// alone, as happened for id 999; the server's text "badCreadentials" comes back, spelled
		// as it is, through getStatusInfo.
		assertEquals(ApiMethodCall.STATUS_FAILURE_RESPONSE_SERVER_SIDE, login.getStatus());
		assertTrue(login.getFailureException() instanceof ApiResponseRemoteException);
		assertEquals("badCreadentials", login.getStatusInfo());
		assertFalse(UserSession.isLoggedIn());
	}

	@Test
	public void unreachableServerIsASendFailure() throws Exception {
		// With the server stopped before the send, the call fails at sending, and the cause kept
		// is a SocketException.
		server.stop();
		GetAllCities cities = new GetAllCities();
		connection.sendMethodsGet(cities);
		StandInHost.awaitFinished(cities);

		assertEquals(ApiMethodCall.STATUS_FAILURE_REQUEST_SEND, cities.getStatus());
		assertTrue(cities.getFailureException() instanceof SocketException);
	}
}
