package com.zenmevik.drivestrike;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The device admin component named in every DevicePolicyManager call.
 */
public class DriveStrikeAdminReceiver extends DeviceAdminReceiver {

    /**
     * Built from the application context, so every caller gets an equal ComponentName whatever
     * context it passes.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DriveStrikeAdminReceiver.class);
    }

    /**
     * Called once the app has become profile or device owner.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        // A device owner skips the enable step; the permission grant below runs for both kinds of
        // owner.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isProfileOwnerApp(context.getPackageName())) {
            // A new work profile stays hidden until its owner enables it.
            dpm.setProfileEnabled(getComponentName(context));
        }
        // Locate and info need the location and phone-state permissions.
        new PackageConfig(context).autoGrantRuntimePermissions(context.getPackageName());
    }
}
