/*
 * Routes each broadcast by its action string: when managed profile provisioning completes, it
 * disables this package through the context's PackageManager; when a package is added or changed,
 * it passes that package name to PackageConfig and then to the DedicatedDevice singleton; when app
 * restrictions change, ManagedConfigurationManager handles them; on user unlock or a replaced app,
 * it schedules work through PeriodicJobService.
 */
package com.zenmevik.drivestrike;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Receiver for provisioning, package and system events.
 *
 */
public class DSBroadcastReceiver extends BroadcastReceiver {

    /**
     * A tag for log output.
     */
    private static final String TAG = "DS:DSBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null; each test calls equals on the constant, so a null action matches
        // no branch and nothing happens.
        String action = intent.getAction();

        if ( DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED.equals(action)) {
            Toast.makeText(context, "Broadcast Receiver MANAGED PROFILE PROVISIONED COMPLETE",Toast.LENGTH_LONG).show();
            try {
                // Disable application so that user can't launch from the Personal Profile
                Log.i(TAG, "Managed Profile Provisioning request receiver called");
                // Any exception here is logged and swallowed, so the receiver still returns
                // normally; the second toast and the success log run only if this call returns.
                context.getPackageManager().setApplicationEnabledSetting(context.getPackageName(),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                Toast.makeText(context, "Broadcast Receiver DISABLED APP in Personal Profile",Toast.LENGTH_LONG).show();
                Log.i(TAG, "Managed Profile application disabled succeeded");

            } catch (Exception e) {
                Log.e(TAG, "Exception trying to disable the application");
            }

        }
        else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_CHANGED.equals(action) ) {
            Uri data = intent.getData();
            // A package URI such as "package:com.example.app" yields "com.example.app" here.
            String pkg = data.getEncodedSchemeSpecificPart();
            new PackageConfig(context).onPackageInstalled(pkg);

            DedicatedDevice ddInstance = DedicatedDevice.getInstance(context);
            ddInstance.startLockTaskActivityIfPackageMatch(pkg);
        }
        else if ( Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED.equals(action)) {
            ManagedConfigurationManager mcfg = ManagedConfigurationManager.getInstance(context);
            mcfg.handleAppRestrictionsChanged();
        }
        else if ( Intent.ACTION_USER_PRESENT.equals(action)) {
            PeriodicJobService.scheduleStartDedicatedDevice(context);
        }
        else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            PeriodicJobService.schedulePeriodicCheckin(context, null);
        }
        else if ( "".equals(action)) {
            // nothing to do
        }
    }

}
