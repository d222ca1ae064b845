package com.sytanor.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the C2DM broadcasts (REGISTRATION and RECEIVE) and passes them, action and extras
 * included, to the {@link C2DMReceiver} service, which handles them off the main thread.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, C2DMReceiver.class));
    }
}
