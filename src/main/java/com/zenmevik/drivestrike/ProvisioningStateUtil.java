package com.zenmevik.drivestrike;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

public class ProvisioningStateUtil {

    /**
     * True when this app is device or profile owner.
     */
    public static boolean isManaged(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isDeviceOwnerApp(context.getPackageName()) || dpm.isProfileOwnerApp(context.getPackageName());
    }

    /**
     * Whether the given ACTION_PROVISION_* may be started; the question exists from API 24.
     */
    public static boolean isProvisioningAllowed(Context context, String action) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Below API 24 this returns false without calling isProvisioningAllowed, which does not
        // exist there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dpm.isProvisioningAllowed(action);
    }
}
