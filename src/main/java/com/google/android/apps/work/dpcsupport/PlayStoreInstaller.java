/*
 * Installs a Play Store APK from an InputStream through a PackageInstaller session and reports the
 * result to a WorkingEnvironmentCallback. installPlayStore registers this receiver for the
 * session's commit result and for package-replaced broadcasts, turns on the ENSURE_VERIFY_APPS
 * user restriction if it was off, and then streams the APK into the session and commits it.
 * Broadcasts are handled on the background handler, where either a successful commit status or a
 * replaced com.android.vending package counts as success. The first outcome sets finished,
 * unregisters the receiver and undoes the restriction change, and later outcomes are ignored.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs Play Store if it's not present.
 */
class PlayStoreInstaller extends BroadcastReceiver {

  /**
   * Action of the broadcast sent through the commit's PendingIntent, which carries the session
   * status extra.
   */
  private static final String PLAY_STORE_UPDATE_COMPLETE_INTENT = "PLAY_STORE_UPDATE_COMPLETE";

  private final Context context;
  private final Handler backgroundHandler;
  private WorkingEnvironmentCallback callback;
  private boolean finished;
  private final DevicePolicyManager devicePolicyManager;
  private final PackageInstaller packageInstaller;
  private PackageInstaller.Session packageInstallerSession;
  private final UserManager userManager;
  /**
   * Restriction state recorded before the install; cleanup uses it to decide whether to clear the
   * restriction.
   */
  private boolean previousEnsureVerifyAppsSetting;
  private final ComponentName admin;

  PlayStoreInstaller(Context context, ComponentName adminComponent, Handler backgroundHandler) {
    this.context = context;
    this.admin = adminComponent;
    this.backgroundHandler = backgroundHandler;
    devicePolicyManager = (DevicePolicyManager)
        context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    packageInstaller = context.getPackageManager().getPackageInstaller();
    userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    finished = false;
  }

  /**
   * Installs Play Store with PackageInstaller API and performs cleanup afterwards. {@link
   * WorkingEnvironmentCallback#onSuccess()} will be called when Play Store installation has
   * succeeded, {@link WorkingEnvironmentCallback#onFailure(WorkingEnvironmentCallback.Error)} in case
   * of a failure.
   *
   * @param inputStream {@link InputStream} of the Play Store application binary to be installed.
   */
  void installPlayStore(InputStream inputStream, WorkingEnvironmentCallback callback) {
    this.callback = callback;

    // register broadcast receiver for install success
    context.registerReceiver(this, new IntentFilter(PLAY_STORE_UPDATE_COMPLETE_INTENT));
    IntentFilter packageReplacedReceiverFilter =
        new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
    packageReplacedReceiverFilter.addDataScheme("package");
    // The same receiver is registered with a second filter, and the single unregisterReceiver call
    // in fail or success removes both.
    context.registerReceiver(this, packageReplacedReceiverFilter);

    // disable verify app consent popup
    hideVerifyConsentPopup();

    try {
      // An IOException here is reported right away as an install failure; otherwise the result
      // arrives later through onReceive.
      installPackage(inputStream);
    } catch (IOException e) {
      Log.e("dpcsupport", "Failed to install play store apk", e);
      fail(WorkingEnvironmentCallback.Error.PLAY_STORE_INSTALL_FAILED);
    }
  }

  /**
   * Installs Play Store {@link InputStream} with the PackageInstaller API.
   */
  private void installPackage(InputStream inputStream) throws IOException {
    // open session
    PackageInstaller.SessionParams sessionParams =
        new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // Ties the session to the Play Store package name.
    sessionParams.setAppPackageName("com.android.vending");

    int sessionId = packageInstaller.createSession(sessionParams);
    packageInstallerSession = packageInstaller.openSession(sessionId);

    // write apk
    OutputStream out = packageInstallerSession.openWrite("dpcsupport", 0, -1);

    try {
      // openWrite was given a length of -1, meaning unknown size, so the APK is copied in 64 KiB
      // chunks until read returns -1.
      byte[] buffer = new byte[65536];
      int c;
      while ((c = inputStream.read(buffer)) != -1) {
        out.write(buffer, 0, c);
      }

      // persist data, close session and call install result broadcast
      packageInstallerSession.fsync(out);
    } catch (IOException e) {
      // Discards the session on a copy failure, then rethrows so installPlayStore reports the
      // failure.
      packageInstallerSession.abandon();
      throw e;
    } finally {
      // Both streams are closed on every path, so the caller's stream is fully consumed here.
      inputStream.close();
      out.close();
    }

    // Commit happens only after a complete copy and fsync, and the result comes back as the
    // broadcast built in createIntentSender.
    packageInstallerSession.commit(createIntentSender(context, sessionId));
  }

  private IntentSender createIntentSender(Context context, int sessionId) {
    Intent intent = new Intent(PLAY_STORE_UPDATE_COMPLETE_INTENT);
    // Using the session id as the request code keeps the PendingIntents of different sessions
    // distinct.
    PendingIntent sender = PendingIntent.getBroadcast(context, sessionId,
                                                      intent, 0);
    return sender.getIntentSender();
  }

  private void hideVerifyConsentPopup() {
    Bundle restrictions = userManager.getUserRestrictions();
    // getBoolean returns false when the restriction key is absent from the bundle.
    previousEnsureVerifyAppsSetting = restrictions.getBoolean(UserManager.ENSURE_VERIFY_APPS);
    // Adds the restriction only when it was off, so a restriction that was already set is left as
    // it was found.
    if (!previousEnsureVerifyAppsSetting) {
      devicePolicyManager.addUserRestriction(admin, UserManager.ENSURE_VERIFY_APPS);
    }
  }

  private void resetVerificationPopupSettings() {
    // Clears only what hideVerifyConsentPopup added.
    if (!previousEnsureVerifyAppsSetting) {
      devicePolicyManager.clearUserRestriction(admin, UserManager.ENSURE_VERIFY_APPS);
    }
  }

  /**
   * Restores previous settings, unregisters installer and notifies the callback that installation
   * has failed.
   */
  private synchronized void fail(WorkingEnvironmentCallback.Error error) {
    // With the method synchronized, this flag lets fail and success report at most once between
    // them.
    if (finished) {
      return;
    }
    finished = true;
    context.unregisterReceiver(this);
    resetVerificationPopupSettings();
    callback.onFailure(error);
  }

  /**
   * Notifies the callback that installation was completed.
   */
  private synchronized void success() {
    if (finished) {
      return;
    }
    finished = true;

    Log.i("dpcsupport", "Successfully updated Play Store.");
    context.unregisterReceiver(this);
    resetVerificationPopupSettings();
    callback.onSuccess();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        if (PLAY_STORE_UPDATE_COMPLETE_INTENT.equals(intent.getAction())) {
          // The installer puts the session's result in the status extra.
          if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
              == PackageInstaller.STATUS_SUCCESS) {
            success();
          } else {
            // Any other status counts as a failure, including a missing extra, which defaults to
            // STATUS_FAILURE.
            fail(WorkingEnvironmentCallback.Error.PLAY_STORE_INSTALL_FAILED);
          }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
                   && intent.getData() != null
                   && "com.android.vending".equals(intent.getData().getSchemeSpecificPart())) {
          // A replaced com.android.vending package counts as success even without a commit result,
          // and any open session is abandoned first.
          if (packageInstallerSession != null) {
            packageInstallerSession.abandon();
          }
          success();
        }
      }
    });
  }
}
