package com.zenmevik.drivestrike;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PeriodicJobService extends Worker {
    private static final String TAG = "DS:PeriodicJobService";
    private static final String AUTO_REGISTER_TAG = "ds-auto-register";
    private static final String SINGLE_CHECKIN_TAG = "ds-single";
    private static final String PERIODIC_CHECKIN_TAG = "ds-periodic";
    private static final String DEDICATED_DEVICE = "ds-dedicated-device";
    private static final String TAG_NAME_KEY = "TAGNAME";
    private static FirebaseJobDispatcher _dispatcher;

    // Seconds
    private static final int TASK_DEFAULT_PERIOD = 1800;
    private static final int TASK_FLEX = 300;

    public PeriodicJobService(@NonNull Context context, @NonNull WorkerParameters workerParams){
        super(context, workerParams);
    }

    @Override
    public void onStopped() {

    }

    /**
     * Dispatches on the tag given at scheduling; success is always returned, so a failed
     * registration or check-in is never retried through backoff.
     */
    @NonNull
    @Override
    public Result doWork() {
        this.getInputData();
        // Get the tags for the current job
        Set<String> tags = this.getTags();

        // The order matters if a job ever carried several tags: registration wins over check-in,
        // and check-in over dedicated device.
        if (tags.contains(AUTO_REGISTER_TAG)) {
            executeRegistration();
        } else if (tags.contains(SINGLE_CHECKIN_TAG) || tags.contains(PERIODIC_CHECKIN_TAG)) {
            executeCheckin();
        } else if (tags.contains(DEDICATED_DEVICE)) {
            executeDedicatedDevice();
        } else {
            Log.v(TAG, "Unknown/unspecified job");
        }

        return ListenableWorker.Result.success(new Data.Builder().build());
    }

    /**
     * Schedules a one-off job.  Sets the backoff criteria to exponential backoff.
     *
     * @param context Context for getting a WorkManager instance
     * @param tagName WorkManager tag (also used as a unique name)
     * @param data  Input data used in execution of job
     * @param networkType Network constraint for the job
     */
    public static void scheduleSingle(Context context, String tagName, Data data, NetworkType networkType) {
        Constraints.Builder constraintsBuilder = new Constraints.Builder()
                .setRequiredNetworkType(networkType);
        Constraints constraints = constraintsBuilder.build();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PeriodicJobService.class);

        builder.setInputData(data)
                .addTag(tagName)
                .setInitialDelay(0, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints);

        // Unique work named after the tag with REPLACE, so a new request cancels a pending one of
        // the same kind instead of queuing a duplicate.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(tagName, ExistingWorkPolicy.REPLACE, builder.build());
    }

    /**
     * Schedule a periodic task. Subsequent calls will
     * replace the currently scheduled job with the new job specified by the parameters.
     *
     * @param context Context for getting a WorkManager instance
     * @param tagName WorkManager tag (also used as a unique name)
     * @param data Inputs required to execute the job
     * @param period Interval between runs of the job
     * @param periodUnit Unit for the period parameter
     */
    public static void schedulePeriodic(Context context, String tagName, Data data, long period, TimeUnit periodUnit) {
        Constraints.Builder constraintsBuilder = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(
                PeriodicJobService.class, period, periodUnit);

        builder.setInputData(data)
                .addTag(tagName)
                .setInitialDelay(0, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints);

        // REPLACE restarts the periodic schedule each time, so every call resets the next run
        // time.
        WorkManager
                .getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(tagName, ExistingPeriodicWorkPolicy.REPLACE, builder.build());
    }

    /**
     * Schedules a one-off job to perform auto registration
     *
     * @param context
     */
    public static void scheduleAutoRegister(Context context) {
        Log.i(TAG, "Scheduling AutoRegister Job");

        Data data = new Data.Builder()
                .build();

        scheduleSingle(context, AUTO_REGISTER_TAG, data, NetworkType.CONNECTED);
    }

    /**
     * Schedules a one-off job to start the dedicated device lock task activity.
     *
     * @param context
     */
    public static void scheduleStartDedicatedDevice(Context context) {
        Log.i(TAG, "Scheduling StartDedicatedDevice check");

        Data data = new Data.Builder()
                .build();

        scheduleSingle(context, DEDICATED_DEVICE, data, NetworkType.NOT_REQUIRED);
    }

    public static void scheduleSingleCheckin(Context context) {
        Log.i(TAG, "Scheduling SingleCheckin Job");

        Data data = new Data.Builder()
                .build();

        scheduleSingle(context, SINGLE_CHECKIN_TAG, data, NetworkType.CONNECTED);
    }

    /**
     * A null requestedPeriod reuses the saved interval; nothing is scheduled until the device is
     * registered.
     */
    public static void schedulePeriodicCheckin(Context context, Long requestedPeriod) {
        Log.i(TAG, "Scheduling PeriodicCheckin Job");

        DriveStrikeApp dsApp = (DriveStrikeApp) context.getApplicationContext();

        if (!dsApp.isAlreadyRegistered()) {
            // Device is not registered yet. Skip scheduling for periodic events.
            Log.i(TAG, "DriveStrike is not registered, so skipping the periodic checkin scheduling");
            return;
        }

        Data data = new Data.Builder()
                .build();

        long computedPeriod = calculatePeriod(context, requestedPeriod);
        schedulePeriodic(context, PERIODIC_CHECKIN_TAG, data, computedPeriod, TimeUnit.SECONDS);
    }

    private void executeRegistration() {

        // A managed-configuration key takes precedence over one entered in the UI; if neither
        // exists the job ends without doing anything.
        String preRegistrationKey = ManagedConfigurationManager.getInstance(getApplicationContext()).getRegistrationKey();

        if (preRegistrationKey == null || preRegistrationKey.isEmpty()) {
            // Try to load a pre-registration key supplied by the UI
            preRegistrationKey = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString(PrefStrings.PREF_PRE_REGISTRATION_CODE, null);
        }

        if (preRegistrationKey == null || preRegistrationKey.isEmpty()) {
            return;
        }
        try {
            RegistrationCallable task = new RegistrationCallable(getApplicationContext(), preRegistrationKey, null /*dpm*/);
            // A non-null result is an error message
            String error = task.call();
            if (error != null) {
                Log.e(TAG, "An error occurred during registration: " + error);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception trying to auto register", ex);
        }
    }

    private void executeCheckin() {
        CheckinService.getInstance(getApplicationContext()).executePingServer();
    }

    private void executeDedicatedDevice() {
        DedicatedDevice.getInstance(getApplicationContext()).startLockTaskActivityFromPreference();
    }

    /**
     * Calculates the best period for the periodic job based on the requested period and setting
     * saved from previous calculations.  This method saves the calculated result.
     *
     * @param requestedPeriod Requested period
     * @return Seconds between jobs
     */
    private static long calculatePeriod(Context context, Long requestedPeriod) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long period = prefs.getLong(PrefStrings.PREFS_PERIOD_INTERVAL, TASK_DEFAULT_PERIOD);
        if (requestedPeriod != null) {
            period = requestedPeriod;
        }

        if (period < TASK_DEFAULT_PERIOD - TASK_FLEX) {
            period = TASK_DEFAULT_PERIOD - TASK_FLEX;
        }
        if (period > TASK_DEFAULT_PERIOD + TASK_FLEX) {
            period = TASK_DEFAULT_PERIOD + TASK_FLEX;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The clamped value is saved, so a later call with null reuses it.
        editor.putLong(PrefStrings.PREFS_PERIOD_INTERVAL, period);
        editor.apply();

        return period;
    }

}
