package com.zenmevik.drivestrike;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The application: one preference store for the whole app, the notification channels and the
 * receivers that Android delivers only to receivers registered at run time.
 */
public class DriveStrikeApp extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels exist only from API 26. The IDs here must match the ones notifications are
        // posted with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel("drivestrike_channel_id",
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("drivestrike_channel_high_priority_id",
                    getString(R.string.channel_high_priority_name), NotificationManager.IMPORTANCE_HIGH));
        }

        // Apps targeting 26+ no longer get these broadcasts through manifest receivers.
        IntentFilter systemFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // ACTION_USER_PRESENT carries no data URI. It would never match a filter with a "package"
        // data scheme, so it has its own filter.
        systemFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(new DSBroadcastReceiver(), systemFilter);

        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI and need this scheme to match.
        packageFilter.addDataScheme("package");
        // Receivers registered here live as long as the process; none is ever unregistered.
        registerReceiver(new DSBroadcastReceiver(), packageFilter);
    }

    /**
     * WorkManager is started on demand from here. The process name is given because the default
     * one may be unknown, and WorkManager then runs no work in this process.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    /**
     * The default shared preferences, the store PeriodicJobService reads directly too.
     */
    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Registration writes both values together and only when both are non-empty, so both must be
     * present.
     */
    public boolean isAlreadyRegistered() {
        SharedPreferences prefs = getPrefs();
        return prefs.getString(PrefStrings.PREFS_DEVICE_ID, null) != null
                && prefs.getString(PrefStrings.PREFS_MSG_KEY, null) != null;
    }

    /**
     * The feature check comes first, so isAdminActive is only asked on devices that support device
     * admin.
     */
    public boolean supportsDeviceAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN)
                && dpm.isAdminActive(DriveStrikeAdminReceiver.getComponentName(this));
    }

    /**
     * Enables the launcher entry once the app manages the device or its work profile.
     */
    public void showAppIcon(boolean profileOwner, boolean deviceOwner) {
        // The entry is only ever enabled here, never disabled. DONT_KILL_APP keeps the running
        // process alive.
        if (profileOwner || deviceOwner) {
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, MainActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Each call registers another receiver, so calling it twice delivers each broadcast twice.
     */
    public void registerProvisionCompleteReceiver() {
        registerReceiver(new DSBroadcastReceiver(),
                new IntentFilter(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED));
    }
}
