package com.google.android.apps.work.dpcsupport;

/**
 * Callback for {@link AndroidForWorkAccountSupport#ensureWorkingEnvironment}.
 */
public abstract class WorkingEnvironmentCallback {

  /**
   * The work environment is ready: the work account authenticator is enabled.
   */
  public abstract void onSuccess();

  /**
   * The work environment could not be made ready.
   *
   * @param error the step that failed
   */
  public abstract void onFailure(Error error);

  /**
   * Progress of a Play Store download, from 0 to 1.
   */
  public void onProgressChange(float progress) {
  }

  /**
   * The enum describing the error when preparing the work environment.
   */
  public static enum Error {
    /**
     * Reported when this app is neither device nor profile owner, before anything else is tried.
     */
    FAILED_PRECONDITION,
    PLAY_STORE_NOT_FOUND,
    PLAY_STORE_SIGNATURE_MISMATCH,
    PLAY_STORE_DOWNLOAD_FAILED,
    PLAY_STORE_DOWNLOAD_TIMEOUT,
    PLAY_STORE_INSTALL_FAILED,
    ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT,
  }
}
