package com.sytanor.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * IntentService that hands the C2DM intents forwarded by {@link C2DMBroadcastReceiver} to the
 * callbacks: registration results (REGISTRATION) and push messages (RECEIVE). Intents with any
 * other action are ignored.
 */
public abstract class C2DMBaseReceiver extends IntentService {

    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_ERROR = "error";

    public C2DMBaseReceiver(String name) {
        super(name);
    }

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context);

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
            handleRegistration(intent);
        } else if (C2DM_INTENT.equals(action)) {
            onMessage(this, intent);
        }
    }

    /**
     * A registration result carries one of the three extras; error wins over the others.
     */
    private void handleRegistration(Intent intent) {
        String error = intent.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            onError(this, error);
        } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
            onUnregistered(this);
        } else {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                onRegistered(this, registrationId);
            }
        }
    }
}
