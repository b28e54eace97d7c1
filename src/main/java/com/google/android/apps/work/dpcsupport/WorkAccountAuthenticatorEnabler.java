/*
 * Turns on the work account authenticator and waits until AccountManager lists it. As device or
 * profile owner, it first sets the enableWorkAccountAdmin flag in the GMS application
 * restrictions, then asks WorkAccountApiHelper to enable the authenticator, then polls the
 * authenticator list every second for up to four minutes. It returns null as soon as the type
 * appears, or a timeout error otherwise.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Handles the work account authenticator enabling.
 */
class WorkAccountAuthenticatorEnabler {

  private final Context context;
  private final ComponentName admin;
  private final WorkAccountApiHelper workAccountApiHelper;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;
  static final int ENABLE_WORK_AUTHENTICATOR_WAIT_INTERVAL_MS = (int) TimeUnit.MILLISECONDS.convert(1,
      TimeUnit.SECONDS);
  static final int ENABLE_WORK_AUTHENTICATOR_TIMEOUT_MS = (int) TimeUnit.MILLISECONDS.convert(4,
      TimeUnit.MINUTES);
  static final String ENABLE_WORK_ACCOUNTS_RESTRICTION = "enableWorkAccountAdmin";

  WorkAccountAuthenticatorEnabler(Context context, ComponentName admin,
      DevicePolicyManagerHelper devicePolicyManagerHelper,
      WorkAccountApiHelper workAccountApiHelper) {
    this.context = context;
    this.admin = admin;
    this.devicePolicyManagerHelper = devicePolicyManagerHelper;
    this.workAccountApiHelper = workAccountApiHelper;
  }

  /**
   * Enables and waits for work account authenticator.
   *
   * @return null if the work account authenticator is successfully enabled, an error otherwise
   */
  WorkingEnvironmentCallback.Error enableWorkAuthenticator() {
    // Only logs; the enabling steps still run when the authenticator is already on.
    if (isWorkAccountAuthenticatorEnabled()) {
      Log.i("dpcsupport", "Work account authenticator is already enabled.");
    }

    if (devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
      DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
          Context.DEVICE_POLICY_SERVICE);
      Bundle gmsRestrictions = dpm.getApplicationRestrictions(admin,
          "com.google.android.gms");
      // Copies the existing GMS restrictions so their other keys survive the write.
      Bundle newGmsRestrictions = new Bundle(gmsRestrictions);
      newGmsRestrictions.putBoolean(ENABLE_WORK_ACCOUNTS_RESTRICTION, true);
      dpm.setApplicationRestrictions(admin,
          "com.google.android.gms", newGmsRestrictions);
    }

    Log.i("dpcsupport", "Enabling work authenticator.");
    // WorkAccountApiHelper tries up to five times and returns without reporting failure, so the
    // polling below decides the result.
    workAccountApiHelper.enableWorkAuthenticator();

    Log.i("dpcsupport", "Ensuring work authenticator is enabled.");
    long startMs = SystemClock.uptimeMillis();
    // This is false right after startMs is read, so the loop checks the authenticator at least
    // once.
    boolean finished = startMs + ENABLE_WORK_AUTHENTICATOR_TIMEOUT_MS
        <= SystemClock.uptimeMillis();
    while (!finished) {
      if (isWorkAccountAuthenticatorEnabled()) {
        Log.i("dpcsupport", "Work authenticator enabled.");
        return null;
      }
      // uptimeMillis stops during deep sleep, so the 240,000 ms limit counts only the time the
      // device is awake.
      SystemClock.sleep(ENABLE_WORK_AUTHENTICATOR_WAIT_INTERVAL_MS);
      finished = startMs + ENABLE_WORK_AUTHENTICATOR_TIMEOUT_MS <= SystemClock.uptimeMillis();
    }
    return WorkingEnvironmentCallback.Error.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
  }

  boolean isWorkAccountAuthenticatorEnabled() {
    AccountManager accountManager = AccountManager.get(context);
    AuthenticatorDescription[] authenticatorTypes = accountManager.getAuthenticatorTypes();
    for (AuthenticatorDescription description : authenticatorTypes) {
      // Any registered authenticator of type com.google.work counts, whatever package provides it.
      if ("com.google.work".equals(description.type)) {
        return true;
      }
    }
    return false;
  }
}
