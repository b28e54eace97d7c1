/*
 * Prepares and manages a managed Google Play work account for an app that is device or profile
 * owner. Each public call starts its own HandlerThread and runs its steps there. Every outcome
 * ends through finish, which posts the caller's callback to the main looper and quits that thread.
 * ensureWorkingEnvironment first tries to enable the work authenticator. When that returns an
 * error, it downloads and installs the Play Store on the same background handler and then tries
 * once more. The add call checks the token and ownership before adding, and the remove call
 * removes every account of the work type and then counts what is left.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;

/**
 * Adds and removes the managed Google Play account of a device or profile owner. Each call works
 * on a background thread of its own and delivers its callback on the main thread.
 */
public class AndroidForWorkAccountSupport {

  /**
   * Account type listed before and after removal; removal counts as a success only when no account
   * of this type remains.
   */
  private static final String WORK_ACCOUNT_TYPE = "com.google.work";

  private final Context context;
  private final ComponentName admin;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;
  /**
   * All results and progress reach callers through this handler, so they run on the main thread
   * whatever thread produced them.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
    this.context = context;
    this.admin = admin;
    this.devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
  }

  /**
   * Enables the work account authenticator. Where it cannot be enabled, the Play Store is updated
   * and the authenticator enabled again.
   */
  public void ensureWorkingEnvironment(final WorkingEnvironmentCallback callback) {
    // Each call gets a new thread, and each outcome below goes through finish, which quits it.
    final Handler backgroundHandler = startBackgroundHandler();
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        // Without owner status nothing else is tried, and the caller gets FAILED_PRECONDITION.
        if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
          finishWorkingEnvironment(backgroundHandler, callback,
              WorkingEnvironmentCallback.Error.FAILED_PRECONDITION);
          return;
        }

        final WorkAccountAuthenticatorEnabler enabler = new WorkAccountAuthenticatorEnabler(
            context, admin, devicePolicyManagerHelper, new WorkAccountApiHelper(context));
        // A null result means the authenticator is enabled; a non-null one is an error, and it
        // leads to the Play Store update below instead of being reported.
        if (enabler.enableWorkAuthenticator() == null) {
          finishWorkingEnvironment(backgroundHandler, callback, null);
          return;
        }

        Log.i("dpcsupport", "Work authenticator not enabled, updating Play Store.");
        // The downloader gets the background handler, so the thread must stay alive until one of
        // the listener's end callbacks calls finish.
        new PlayStoreDownloader(context, backgroundHandler).downloadPlayStore(
            new PlayStoreDownloader.DownloadCompleteListener() {
              @Override
              public void onProgressChange(final float progress) {
                // Progress is relayed without calling finish, so the background thread keeps
                // running.
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    callback.onProgressChange(progress);
                  }
                });
              }

              @Override
              public void onComplete(InputStream playstoreApk) {
                // Installation reuses the same background handler, and the stream from the
                // download is handed on as it is.
                new PlayStoreInstaller(context, admin, backgroundHandler).installPlayStore(
                    playstoreApk, new WorkingEnvironmentCallback() {
                      @Override
                      public void onSuccess() {
                        // The second enable attempt decides the outcome: null reports success, an
                        // error is reported as it is, and no third attempt is made.
                        finishWorkingEnvironment(backgroundHandler, callback,
                            enabler.enableWorkAuthenticator());
                      }

                      @Override
                      public void onFailure(Error error) {
                        finishWorkingEnvironment(backgroundHandler, callback, error);
                      }
                    });
              }

              @Override
              public void onFailure(WorkingEnvironmentCallback.Error error) {
                finishWorkingEnvironment(backgroundHandler, callback, error);
              }
            });
      }
    });
  }

  /**
   * Adds the managed Google Play account for the token the EMM server issued.
   */
  public void addAndroidForWorkAccount(final String token, final WorkAccountAddedCallback callback) {
    final Handler backgroundHandler = startBackgroundHandler();
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        // isEmpty covers both a null and a zero-length token; this check runs before the ownership
        // check, so an empty token from a non-owner is reported as EMPTY_TOKEN.
        if (TextUtils.isEmpty(token)) {
          finishAddAccount(backgroundHandler, callback, token, null, WorkAccountAddedCallback.Error.EMPTY_TOKEN, null);
          return;
        }
        if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
          finishAddAccount(backgroundHandler, callback, token, null,
              WorkAccountAddedCallback.Error.FAILED_PRECONDITION, null);
          return;
        }
        try {
          // A non-null account reaches onAccountReady; a null one, with no exception, is reported
          // as EXCEPTION_ADDING_ACCOUNT without a cause.
          Account account = new WorkAccountApiHelper(context).addWorkAccount(token);
          finishAddAccount(backgroundHandler, callback, token, account,
              WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT, null);
        } catch (Exception e) {
          // Any exception from the add ends in the two-argument onFailure, with the exception as
          // the cause.
          Log.e("dpcsupport", "Failed to add work account", e);
          finishAddAccount(backgroundHandler, callback, token, null,
              WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT, e);
        }
      }
    });
  }

  /**
   * Removes every managed Google Play account; succeeds when none is left.
   */
  public void removeAllAndroidForWorkAccounts(final WorkAccountsRemovedCallback callback) {
    final Handler backgroundHandler = startBackgroundHandler();
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        AccountManager accountManager = AccountManager.get(context);
        WorkAccountApiHelper workAccountApiHelper = new WorkAccountApiHelper(context);
        // The result of each removal is not checked here; the recount below decides success.
        for (Account account : accountManager.getAccountsByType(WORK_ACCOUNT_TYPE)) {
          workAccountApiHelper.removeWorkAccount(account);
        }
        // Example: with two work accounts, one of which is still there after the loop, length is 1
        // and the caller gets FAILED_TO_REMOVE_ACCOUNT.
        final boolean removed = accountManager.getAccountsByType(WORK_ACCOUNT_TYPE).length == 0;
        finish(backgroundHandler, new Runnable() {
          @Override
          public void run() {
            if (removed) {
              callback.onSuccess();
            } else {
              callback.onFailure(WorkAccountsRemovedCallback.Error.FAILED_TO_REMOVE_ACCOUNT);
            }
          }
        });
      }
    });
  }

  /**
   * getLooper waits until the started thread has prepared its looper, so the handler can be built
   * right away; every call uses the same thread name.
   */
  private Handler startBackgroundHandler() {
    HandlerThread thread = new HandlerThread("dpcsupport");
    thread.start();
    return new Handler(thread.getLooper());
  }

  /**
   * Hands the result to the main thread and ends the background thread.
   */
  private void finish(Handler backgroundHandler, Runnable result) {
    // The result is posted to the main looper before the background looper quits; quitSafely still
    // runs messages already due on the background queue, but anything posted to it later is
    // dropped.
    mainHandler.post(result);
    backgroundHandler.getLooper().quitSafely();
  }

  private void finishWorkingEnvironment(Handler backgroundHandler,
      final WorkingEnvironmentCallback callback, final WorkingEnvironmentCallback.Error error) {
    finish(backgroundHandler, new Runnable() {
      @Override
      public void run() {
        // A null error is the success signal, matching the null that enableWorkAuthenticator
        // returns when it succeeds.
        if (error == null) {
          callback.onSuccess();
        } else {
          callback.onFailure(error);
        }
      }
    });
  }

  /**
   * Reports the account when there is one, else the error (with its cause, if any).
   */
  private void finishAddAccount(Handler backgroundHandler, final WorkAccountAddedCallback callback,
      final String token, final Account account, final WorkAccountAddedCallback.Error error, final Throwable cause) {
    finish(backgroundHandler, new Runnable() {
      @Override
      public void run() {
        // An account takes precedence over any error passed in, which is why the success path can
        // pass an error value along with it.
        if (account != null) {
          callback.onAccountReady(account, token);
        } else if (cause != null) {
          callback.onFailure(error, cause);
        } else {
          callback.onFailure(error);
        }
      }
    });
  }
}
