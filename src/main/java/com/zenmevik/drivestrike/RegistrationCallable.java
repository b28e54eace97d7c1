/*
 * Builds the register request, adds a reset-password token when one can be set, and sends the
 * request unsigned through Comms. The calling thread waits on a latch that either callback
 * releases, and the error comes back through a one-slot array. On a complete reply, the device ID,
 * message key and status are saved, and that saved pair is what later marks the app as registered;
 * the periodic check-in is then scheduled. RegistrationTask runs the same call in an AsyncTask and
 * turns its result into a boolean.
 */
package com.zenmevik.drivestrike;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Registers this device with the server. call() returns null on success, else the error text.
 * It blocks until the reply comes, which Volley delivers on the main thread, so it must run on
 * another thread.
 */
public class RegistrationCallable implements Callable<String> {
    private static final String TAG = "DS:Registration";

    private final Context mContext;
    private final String mRegistrationKey;
    private final String mAdminKey;

    public RegistrationCallable(Context context, String registrationKey, String adminKey) {
        // The application context is kept; the cast at the save step relies on the application
        // being DriveStrikeApp.
        mContext = context.getApplicationContext();
        mRegistrationKey = registrationKey;
        mAdminKey = adminKey;
    }

    @Override
    public String call() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("action", "register");
        params.put("registrationKey", mRegistrationKey);
        params.put("version", BuildConfig.VERSION_NAME);
        if (mAdminKey != null) {
            params.put("adminKey", mAdminKey);
        }

        // From API 26 a lock with a new PIN needs a reset token that the server sends back.
        ResetPasswordUtil resetPasswordUtil = ResetPasswordUtil.getInstance(mContext);
        // The token is sent only when setResetPasswordToken reports true, and it is base64-encoded
        // for the text request.
        if (resetPasswordUtil.setResetPasswordToken()) {
            params.put("resetPasswordToken", Comms.base64encode(resetPasswordUtil.getToken()));
        }

        // The callback writes its error into this one-slot array because local variables used by
        // the anonymous class must be final; the latch makes that write visible to the waiting
        // thread once countDown is called.
        final String[] error = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);

        // No msgKey exists yet, so the message goes unsigned.
        Comms.getInstance(mContext).SendMessage(params, null, new Comms.CompletionHandler() {
            @Override
            public void onSuccess(Map<String, String> response) {
                String deviceID = response.get("deviceID");
                String msgKey = response.get("msgKey");
                // Both the device ID and the message key must be present and non-empty, the same
                // pair isAlreadyRegistered looks for; otherwise the server's error text is used,
                // or the status when there is no error text.
                if (deviceID == null || deviceID.isEmpty() || msgKey == null || msgKey.isEmpty()) {
                    String message = response.get("error");
                    error[0] = (message != null) ? message : "Registration failed: " + response.get("status");
                } else {
                    SharedPreferences.Editor editor = ((DriveStrikeApp) mContext).getPrefs().edit();
                    editor.putString(PrefStrings.PREFS_DEVICE_ID, deviceID);
                    editor.putString(PrefStrings.PREFS_MSG_KEY, msgKey);
                    editor.putString(PrefStrings.PREFS_STATUS, response.get("status"));
                    editor.apply();
                }
                // Counted down on both branches, so the waiting call returns whichever way the
                // reply turns out.
                latch.countDown();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                error[0] = errMsg;
                latch.countDown();
            }
        });

        // await returns false only when five minutes pass with no callback.
        if (!latch.await(5, TimeUnit.MINUTES)) {
            return "Registration timed out";
        }
        if (error[0] != null) {
            Log.e(TAG, "Registration failed: " + error[0]);
            return error[0];
        }

        // Reached only after a successful save; the null result tells RegistrationTask that
        // registration succeeded.
        PeriodicJobService.schedulePeriodicCheckin(mContext, null);
        return null;
    }

    /**
     * Runs the registration in the background; true when it succeeded, else getError() tells why.
     */
    public static class RegistrationTask extends AsyncTask<Void, Void, Boolean> {
        private final RegistrationCallable mCallable;
        private String mError;

        public RegistrationTask(Context context, String registrationKey, String adminKey) {
            mCallable = new RegistrationCallable(context, registrationKey, adminKey);
        }

        public String getError() {
            return mError;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // call() returns null on success; a thrown exception is stored as its message.
                mError = mCallable.call();
            } catch (Exception e) {
                mError = e.getMessage();
            }
            return mError == null;
        }
    }
}
