package com.google.android.apps.work.dpcsupport;

/**
 * Callback for {@link AndroidForWorkAccountSupport#removeAllAndroidForWorkAccounts}.
 */
public abstract class WorkAccountsRemovedCallback {

  /**
   * No work account is left.
   */
  public abstract void onSuccess();

  /**
   * @param error the error to be reported
   */
  public abstract void onFailure(Error error);

  /**
   * The enum describing the error when removing the work accounts.
   */
  public static enum Error {
    /**
     * Reported when any account of the work account type is still present after removal.
     */
    FAILED_TO_REMOVE_ACCOUNT,
  }
}
