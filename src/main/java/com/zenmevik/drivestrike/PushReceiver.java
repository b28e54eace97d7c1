/*
 * Reschedules the periodic check-in with the saved period on every broadcast it receives and
 * ignores the intent; nothing is scheduled before registration.
 */
package com.zenmevik.drivestrike;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = "DS:PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "received notification");

        PeriodicJobService.schedulePeriodicCheckin(context, null);
    }

}
