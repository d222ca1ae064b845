package com.sytanor.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.connection.ApiServiceConnection;
import com.sytanor.android.api.methods.post.SetUserProperty;

/**
 * Registration with Google's C2DM service, and the device id kept on the app's server as the user
 * property "c2dm.deviceId" (LogoutActivity resets the same property to "null").
 */
public class C2DMessaging {

    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    private static final String EXTRA_SENDER = "sender";

    /**
     * The C2DM sender account. The tree does not hold the real one.
     */
    private static final String SENDER_ID = "";

    private static final String DEVICE_ID_PROPERTY = "c2dm.deviceId";

    /**
     * Asks C2DM for a registration id; the answer arrives as a REGISTRATION broadcast.
     */
    public static void register(Context context) {
        Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        registrationIntent.setPackage(GSF_PACKAGE);
        registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, createAppPendingIntent(context));
        registrationIntent.putExtra(EXTRA_SENDER, SENDER_ID);
        context.startService(registrationIntent);
    }

    public static void unregister(Context context) {
        Intent unregistrationIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
        unregistrationIntent.setPackage(GSF_PACKAGE);
        unregistrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, createAppPendingIntent(context));
        context.startService(unregistrationIntent);
    }

    public static void registerOnServer(Context context, String deviceRegistrationID) {
        sendDeviceId(context, deviceRegistrationID);
    }

    public static void unregisterOnServer(Context context) {
        sendDeviceId(context, ApiMethodCall.NULL_STRING);
    }

    /**
     * Identifies the app to C2DM; only its creator package is read, so the intent stays empty.
     */
    private static PendingIntent createAppPendingIntent(Context context) {
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getBroadcast(context, 0, new Intent(), flags);
    }

    /**
     * Binds a connection of its own (to the application context, since the caller may be a
     * short-lived service) and unbinds it once the method returns or the session turns out invalid.
     */
    private static void sendDeviceId(Context context, String deviceId) {
        final ApiServiceConnection connection = new ApiServiceConnection(context.getApplicationContext());
        connection.sendMethodsPost(new SetUserProperty(DEVICE_ID_PROPERTY, deviceId, new ApiMethodCallback(null) {
            @Override
            public void onMethodReturn(ApiMethodCall<?> method) {
                connection.destroy();
            }

            @Override
            public void onInvalidSession() {
                connection.destroy();
            }
        }));
    }
}
