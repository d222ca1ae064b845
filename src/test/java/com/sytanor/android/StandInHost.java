package com.sytanor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiService;
import com.sytanor.android.api.PersistentCookieStore;
import com.sytanor.android.data.flat.UserSession;

import java.net.URI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The tests' host: the stand-in API server at the address of the setting api.baseUrl, and
 * ApiService bound as Android binds it, which Robolectric leaves to the test.
 */
public class StandInHost {

	/** Also starts each test logged out and with no cookies, which the app keeps in statics. */
	public static StandInServer start() throws Exception {
		UserSession.dropSession();
		PersistentCookieStore.getInstance().clear();
		Application app = RuntimeEnvironment.getApplication();
		ApiService service = Robolectric.setupService(ApiService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApiService.class),
				service.onBind(new Intent(app, ApiService.class)));
		return StandInServer.start(URI.create(Sytanor.FW_BASE_URL).getPort());
	}

	/** Runs the main looper until the methods have their final status, for 10 s at most. */
	public static void awaitFinished(ApiMethodCall<?>... methods) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean finished = true;
			for (ApiMethodCall<?> method : methods) {
				finished &= method.getStatus() >= 100 && method.getStatus() != ApiMethodCall.STATUS_SUCCESS_REQUEST_NEEDED;
			}
			if (finished) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(10);
		}
	}
}
