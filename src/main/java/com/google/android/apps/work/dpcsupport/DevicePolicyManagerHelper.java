/*
 * Answers, fresh on each call, whether the app's own package is device owner or profile owner;
 * either role passes, and the account calls check it before doing any account work.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Owner checks for the DPC's own package.
 */
class DevicePolicyManagerHelper {

  private final Context context;

  DevicePolicyManagerHelper(Context context) {
    this.context = context;
  }

  boolean isDeviceOrProfileOwner() {
    DevicePolicyManager dpm =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    String packageName = context.getPackageName();
    return dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName);
  }
}
