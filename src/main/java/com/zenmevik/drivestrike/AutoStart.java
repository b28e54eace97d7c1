package com.zenmevik.drivestrike;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
    Listener for Boot and System Event Intents that may be used to start up
    the app process.
 */

public class AutoStart extends BroadcastReceiver {
    /**
     * Tag shared by every log line from this receiver; the action name is logged at error level so
     * it shows up even when lower levels are filtered.
     */
    private static final String TAG = "DS:AUTOSTART";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "received AutoStart Intent:" + intent.getAction());
        intent.toUri(Intent.URI_INTENT_SCHEME);
        // Each scheduling call only queues jobs, so nothing here runs network work inside the
        // short receiver window.
        PeriodicJobService.scheduleAutoRegister(context);
        PeriodicJobService.schedulePeriodicCheckin(context, null);
        PeriodicJobService.scheduleStartDedicatedDevice(context);
    }
}
