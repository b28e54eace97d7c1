package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * Callback interface for adding a work account result.
 */
public abstract class WorkAccountAddedCallback {

  /**
   * When an work account is successfully added and authenticated onAccountReady is invoked.
   *
   * @param email    the email of the added work account
   * @param passcode the pass code
   */
  public abstract void onAccountReady(Account email, String passcode);

  /**
   * This is the exception free callback.
   *
   * @param error the error to be reported
   */
  public abstract void onFailure(Error error);

  /**
   * When there is an error adding the work account onFailure is invoked.
   *
   * @param error the error to be reported
   * @param t the exception to be reported
   */
  public void onFailure(Error error, Throwable t) {
    // The default drops the throwable. Subclasses override this to see the cause.
    onFailure(error);
  }

  /**
   * The enum describing the error when adding an account.
   */
  public static enum Error {
    EMPTY_TOKEN,
    EXCEPTION_ADDING_ACCOUNT,
    FAILED_PRECONDITION,
  }
}
