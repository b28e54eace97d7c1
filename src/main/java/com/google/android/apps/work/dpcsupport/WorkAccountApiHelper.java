package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper class for invoking work account GmsCore API surfaces.
 */
class WorkAccountApiHelper {

  /**
   * Five attempts, one second apart. Adding an account can take about 5 × (20 s + 1 s) in the
   * worst case.
   */
  private static final int RETRY_LIMIT = 5;
  private static final long RETRY_WAIT_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);
  private static final int ADD_WORK_ACCOUNT_TIMEOUT_SECONDS = 20;
  private static final int REMOVE_WORK_ACCOUNT_TIMEOUT_SECONDS = 5;
  private static final int ENABLE_WORK_AUTHENTICATOR_TIMEOUT_SECONDS = 5;

  private final WorkAccountClient client;
  private AccountManager accountManager;

  WorkAccountApiHelper(Context context) {
    this.client = WorkAccount.getClient(context);
    accountManager = AccountManager.get(context);
  }

  /**
   * Enables work authenticator. Try RETRY_LIMIT times till task is succecssful.
   */
  void enableWorkAuthenticator(){
    for (int i = 0; i < RETRY_LIMIT; ++i) {
      Log.i("dpcsupport", String.format("Enabling work authenticator, attempt %d", i));
      // A timeout or error leaves the task unsuccessful, and the loop retries. After RETRY_LIMIT
      // attempts this returns silently. The caller polls for the authenticator separately.
      Task<Void> task = client.setWorkAuthenticatorEnabled(true);
      awaitTask(task, ENABLE_WORK_AUTHENTICATOR_TIMEOUT_SECONDS);
      if (task.isSuccessful()) {
        return;
      }
      SystemClock.sleep(RETRY_WAIT_INTERVAL_MS);
    }
  }

  /**
   * Try to add the work accounts. If fails, check if work accounts have been successfully added.
   * Retry RETRY_LIMIT times till task is succecssful.
   *
   * @param passcode the passcode used when adding the work account
   * @return the added work accounts
   */
  Account addWorkAccount(String passcode) throws Exception {
    // Only one work account per user is supported. Adding a second throws instead of retrying.
    if (getFirstWorkAccount() != null) {
      throw new IllegalStateException("Trying to add another Managed Google Play Account");
    }
    for (int i = 0; i < RETRY_LIMIT; ++i) {
      Log.i("dpcsupport", String.format("Adding work account, attempt %d", i));
      Task<Account> task = client.addWorkAccount(passcode);
      awaitTask(task, ADD_WORK_ACCOUNT_TIMEOUT_SECONDS);
      if (task.isSuccessful()) {
        return task.getResult();
      }
      // An attempt can report failure yet still have added the account, so AccountManager is
      // checked before retrying.
      Account findWorkAccountEmail = getFirstWorkAccount();
      if(findWorkAccountEmail!=null) {
        Log.i("dpcsupport",
            "Work account is found: " + findWorkAccountEmail);
        return findWorkAccountEmail;
      }
        Exception addWorkAccountException = task.getException();
      // Exceptions from earlier attempts are discarded. If the last attempt has no exception, the
      // method falls through and returns null.
      if (i == RETRY_LIMIT - 1 && addWorkAccountException != null) {
        throw addWorkAccountException;
      }
      SystemClock.sleep(RETRY_WAIT_INTERVAL_MS);
    }
    return null;
  }

  /**
   * Try to remove the work account. Retry RETRY_LIMIT times till task is succecssful.
   * @param account the account to be removed
   * @return true if the account is successfully removed, false otherwise
   */
  boolean removeWorkAccount(Account account) {
    for (int i = 0; i < RETRY_LIMIT; ++i) {
      Log.i("dpcsupport",
          String.format("Removing work account %s, attempt %d", account.name, i));
      Task<Void> task = client.removeWorkAccount(account);
      awaitTask(task, REMOVE_WORK_ACCOUNT_TIMEOUT_SECONDS);
      if (task.isSuccessful()) {
        return true;
      }
      SystemClock.sleep(RETRY_WAIT_INTERVAL_MS);
    }
    return false;
  }

  /**
   * Waits for a task to complete up to the specified timeout. Any exception while waiting is
   * caught and logged.
   */
  private void awaitTask(Task<?> task, int timeOutSeconds) {
    try {
      Tasks.await(task, timeOutSeconds, TimeUnit.SECONDS);
    } catch (ExecutionException |
        InterruptedException |
        TimeoutException e) {
      // Restores the interrupt status so callers can still observe it.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      Log.e("dpcsupport", "Attempt failed with ", e);
    }
  }

  /**
   * This method makes the assumption that there is only one work account (per user).
   */
  private Account getFirstWorkAccount() {
    // Same account type that WorkAccountAuthenticatorEnabler looks for among authenticators.
    Account[] allGoogleAccounts = accountManager.getAccountsByType("com.google.work");
    if (allGoogleAccounts == null || allGoogleAccounts.length == 0) {
      return null;
    }
    return allGoogleAccounts[0];
  }
}
