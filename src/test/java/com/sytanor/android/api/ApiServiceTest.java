package com.sytanor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sytanor.android.Sytanor;
import com.sytanor.android.api.connection.ApiServiceConnection;
import com.sytanor.android.api.exception.ApiResponseRemoteException;
import com.sytanor.android.api.methods.get.GetAllCities;
import com.sytanor.android.api.methods.get.GetFilmDescription;
import com.sytanor.android.api.methods.post.Login;
import com.sytanor.android.data.db.City;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Method batches sent through ApiServiceConnection to a server on this machine, at the address
 * that the tests' setting gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

	private HttpServer server;
	/** The whole response to give; "%s" stands for the received method lines, one per line. */
	private String head = "ok";
	private final List<String> answers = new ArrayList<String>();
	private final List<String> received = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Sytanor app = (Sytanor) RuntimeEnvironment.getApplication();
		ApiService service = Robolectric.setupService(ApiService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApiService.class),
				service.onBind(new Intent(app, ApiService.class)));

		URI base = URI.create(Sytanor.FW_BASE_URL);
		server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		server.createContext("/api", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String query = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
						: new java.util.Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				for (String param : query.split("&")) {
					if (param.startsWith("method=")) {
						received.add(exchange.getRequestMethod() + " " + URLDecoder.decode(param.substring(7), "UTF-8"));
					}
				}
				StringBuilder body = new StringBuilder(head);
				for (String answer : answers) {
					body.append('\n').append(answer);
				}
				byte[] bytes = body.toString().getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void awaitFinished(ApiMethodCall<?>... methods) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean finished = true;
			for (ApiMethodCall<?> method : methods) {
				finished &= method.getStatus() >= 100 && method.getStatus() != 106;
			}
			if (finished) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(10);
		}
	}

	@Test
	public void getAnswerWithCacheHintIsSavedAndThenServedFromCache() throws Exception {
		answers.add("[7,[1,\"Warszawa\"],[2,\"Kraków\"]] t:3600");
		GetAllCities first = new GetAllCities();
		new ApiServiceConnection(RuntimeEnvironment.getApplication()).sendMethodsGet(first);
		awaitFinished(first);

		assertEquals("[GET getAllCities [-1]]", received.toString());
		assertEquals(ApiMethodCall.STATUS_SUCCESS_UPDATED, first.getStatus());
		assertEquals("Kraków", Sytanor.getOrmLiteHelper().getDao(City.class).queryForEq(City.CITY_ID, 2L).get(0).name);

		GetAllCities second = new GetAllCities();
		new ApiServiceConnection(RuntimeEnvironment.getApplication()).sendMethodsGet(second);
		awaitFinished(second);

		assertEquals(ApiMethodCall.STATUS_SUCCESS_NO_REQUEST_NEEDED, second.getStatus());
		assertEquals(1, received.size());
	}

	@Test
	public void excLineFailsOnlyItsOwnMethod() throws Exception {
		answers.add("exc NotFound 5");
		answers.add("[7,[1,\"Warszawa\"]] t:3600");
		GetFilmDescription description = new GetFilmDescription(5);
		GetAllCities cities = new GetAllCities();
		new ApiServiceConnection(RuntimeEnvironment.getApplication()).sendMethodsGet(description, cities);
		awaitFinished(description, cities);

		assertEquals(ApiMethodCall.STATUS_FAILURE_METHOD_SERVER_SIDE, description.getStatus());
		assertEquals("ApiMethodRemoteException [ name: NotFound, data: 5 ]", description.getFailureException().getMessage());
		assertEquals(ApiMethodCall.STATUS_SUCCESS_UPDATED, cities.getStatus());
	}

	@Test
	public void wholeResponseErrorFailsThePostBatchWithTheServerMessage() throws Exception {
		head = "err 2 badCreadentials";
		Login login = new Login("ann", "wrong", true);
		new ApiServiceConnection(RuntimeEnvironment.getApplication()).sendMethodsPost(login);
		awaitFinished(login);

		assertEquals("[POST login [\"ann\",\"wrong\",1]]", received.toString());
		assertEquals(ApiMethodCall.STATUS_FAILURE_RESPONSE_SERVER_SIDE, login.getStatus());
		assertEquals(2, ((ApiResponseRemoteException) login.getFailureException()).getErrorCode());
		assertEquals("badCreadentials", login.getStatusInfo());
	}

	@Test
	public void unreachableServerIsASendFailure() throws Exception {
		server.stop(0);
		GetAllCities cities = new GetAllCities();
		new ApiServiceConnection(RuntimeEnvironment.getApplication()).sendMethodsGet(cities);
		awaitFinished(cities);

		assertEquals(ApiMethodCall.STATUS_FAILURE_REQUEST_SEND, cities.getStatus());
		assertTrue(cities.getFailureException() instanceof SocketException);
	}
}
