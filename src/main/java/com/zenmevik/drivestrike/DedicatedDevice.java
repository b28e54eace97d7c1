/*
 * Manages lock task mode for this app as a device policy admin. It records once, at construction,
 * whether the app is device owner or profile owner. It sets which packages may run in lock task
 * mode and which system UI features stay available, and it can launch a chosen package pinned in
 * lock task mode. handleLockTaskSettings takes a JSON request, stores the enabled flag and the
 * selected package in the app's shared preferences, then applies packages, launch and features in
 * that order and returns a JSON status. The two public start methods later relaunch the stored
 * package from those preferences.
 */
package com.zenmevik.drivestrike;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DedicatedDevice {
    private static final String TAG = "DS:DedicatedDevice";

    /**
     * Keys read from the JSON request of handleLockTaskSettings and written to its response;
     * KEY_FEATURES names an object whose boolean members are the KEY_* names below.
     */
    private static final String PACKAGE_NAMES = "packageNames";
    private static final String KEY_FEATURES = "features";

    private static final String KEY_HOME = "home";
    private static final String KEY_OVERVIEW = "overview";
    private static final String KEY_GLOBAL_ACTIONS = "globalActions";
    private static final String KEY_NOTIFICATIONS = "notifications";
    private static final String KEY_SYSTEM_INFO = "systemInfo";
    private static final String KEY_KEYGUARD = "keyguard";

    private static final String ENABLED = "enabled";
    private static final String KEY_SELECTED_PACKAGE = "selectedPackage";

    /**
     * One shared instance: the first context passed is kept, and later getInstance calls ignore
     * their argument.
     */
    private static DedicatedDevice mInstance = null;

    private Context mContext = null;
    /**
     * The owner flags are read only in the constructor and never refreshed, so an ownership change
     * later in the process is not seen here.
     */
    private boolean mProfileOwner = false;
    private boolean mDeviceOwner = false;
    private ComponentName mAdminComponent = null;
    private DevicePolicyManager mDevicePolicyManager = null;

    public static DedicatedDevice getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DedicatedDevice(context);
        }

        return mInstance;
    }

    private DriveStrikeApp getApplication() {
        return (DriveStrikeApp)mContext.getApplicationContext();
    }

    private DedicatedDevice(Context context) {
        mContext = context;

        mAdminComponent = DriveStrikeAdminReceiver.getComponentName(mContext);
        mDevicePolicyManager = (DevicePolicyManager)mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mProfileOwner = mDevicePolicyManager.isProfileOwnerApp(mContext.getPackageName());
        mDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(mContext.getPackageName());
    }

    public void setLockTaskPackages(String[] packageNames) {
        // Below API 28 only a device owner may set the packages; from API 28 a profile owner of an
        // affiliated user may too. When not allowed, the call does nothing and reports no error.
        boolean allowed = mDeviceOwner;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            allowed = (mDeviceOwner || (mProfileOwner && mDevicePolicyManager.isAffiliatedUser()));
        }

        if (allowed) {
            mDevicePolicyManager.setLockTaskPackages(mAdminComponent, packageNames);
        }
    }

    /**
     * Gives an empty array rather than null below API 26 or when the app is not device owner.
     */
    public String[] getLockTaskPackages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mDeviceOwner) {
                return mDevicePolicyManager.getLockTaskPackages(mAdminComponent);
            }
        }

        return new String[]{};
    }

    /**
     * Starts the selected lock task package if dedicated device mode is enabled in the preferences.
     */
    public void startLockTaskActivityFromPreference() {
        // Launches only when the enabled flag is true and a non-empty package is stored; the
        // defaults false and "" mean nothing has been configured.
        SharedPreferences prefs = getApplication().getPrefs();

        boolean dedicatedDeviceEnabled = prefs.getBoolean(PrefStrings.PREF_DEDICATE_DEVICE_ENABLED, false);
        String dedicatedDevicePackage = prefs.getString(PrefStrings.PREF_DEDICATE_DEVICE_SELECTED_PACKAGE, "");

        if ((dedicatedDeviceEnabled) && (dedicatedDevicePackage.length() > 0)) {
            startLockTaskActivity(dedicatedDevicePackage);
        }
    }

    /**
     * Only launch the selected package if it matches the given package and dedicated device
     * mode is enabled.
     *
     * @param packageName The package of the /currently/ launched app
     */
    public void startLockTaskActivityIfPackageMatch(String packageName) {
        SharedPreferences prefs = getApplication().getPrefs();

        boolean dedicatedDeviceEnabled = prefs.getBoolean(PrefStrings.PREF_DEDICATE_DEVICE_ENABLED, false);
        String dedicatedDevicePackage = prefs.getString(PrefStrings.PREF_DEDICATE_DEVICE_SELECTED_PACKAGE, "");

        if ((dedicatedDeviceEnabled) && (dedicatedDevicePackage.length() > 0)) {
            // Unlike startLockTaskActivityFromPreference, this relaunches only when the given
            // package equals the stored one; any other package name does nothing.
            if (dedicatedDevicePackage.equals(packageName)) {
                startLockTaskActivity(dedicatedDevicePackage);
            }
        }
    }

    /**
     * A missing keyguard service counts as unlocked. From API 28 it asks whether the device is
     * locked; earlier versions only report whether the keyguard is showing.
     */
    private boolean isLocked() {
        KeyguardManager kgm = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (kgm == null) {
            return false;
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return kgm.isDeviceLocked();
            }
            else {
                return kgm.isKeyguardLocked();
            }
        }
    }

    private void startLockTaskActivity(String packageName) {
        // The launch only happens while the device is unlocked and we are the device owner.
        if (!isLocked()) {
            if (mDeviceOwner) {
                Intent ourIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage yields null when the package has no launchable
                // activity or is not installed; that case is only logged.
                if (ourIntent != null) {
                    // From API 28 the launch options ask for the activity to start in lock task
                    // mode; earlier versions start it normally, with no lock task option.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Log.i(TAG, "Starting lock task activity. p+: " + packageName);

                        ActivityOptions options = ActivityOptions.makeBasic();
                        options.setLockTaskEnabled(true);
                        mContext.startActivity(ourIntent, options.toBundle());
                    } else {
                        Log.i(TAG, "Starting lock task activity. p-: " + packageName);

                        mContext.startActivity(ourIntent);
                    }
                } else {
                    Log.i(TAG, "Cannot launch requested lock task activity because it does not exist" + packageName);
                }
            }
        }
    }

    /**
     * Takes a bitwise OR of LOCK_TASK_FEATURE_* flags. It is a no-op below API 28, and failures
     * such as lacking owner rights are logged and passed on to the caller.
     */
    public void setLockTaskFeatures(int features) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /* log any failure and let the caller report it */
            try {
                mDevicePolicyManager.setLockTaskFeatures(mAdminComponent, features);
            } catch (RuntimeException eeks) {
                Log.e(TAG, "exception in setLockTaskFeatures", eeks);
                throw eeks;
            }
        }
    }

    /**
     * Applies one lock task request and returns an object with status, packageNames,
     * selectedPackage and features. Status becomes "ok" only if every step runs; any exception,
     * such as one rethrown by setLockTaskFeatures, is logged and leaves "error" with whatever keys
     * were already put.
     */
    public JSONObject handleLockTaskSettings(JSONObject message) {
        JSONObject response = new JSONObject();
        try {
            /* assume failure until everything has been applied */
            response.put("status", "error");

            boolean enabled = message.optBoolean(ENABLED, false);
            SharedPreferences prefs = getApplication().getPrefs();

            SharedPreferences.Editor editor = prefs.edit();
            // The enabled flag is stored before anything is applied, so it persists even if a
            // later step throws.
            editor.putBoolean(PrefStrings.PREF_DEDICATE_DEVICE_ENABLED, enabled);
            editor.apply();

            if (enabled) {
                JSONArray requestedPackageNameArray = message.optJSONArray(PACKAGE_NAMES);
                // When enabled but no packageNames array is sent, the allowed packages are left as
                // they were and the response has no packageNames key.
                if (requestedPackageNameArray != null) {
                    String packageNames[] = new String[requestedPackageNameArray.length()];
                    for (int i = 0; i < requestedPackageNameArray.length(); i++) {
                        packageNames[i] = requestedPackageNameArray.optString(i);
                    }

                    // Packages are set before the launch below, so the selected package can
                    // already be allowed when it starts in lock task mode.
                    setLockTaskPackages(packageNames);
                    response.put(PACKAGE_NAMES, "complete");
                }
            } else {
                setLockTaskPackages(new String[]{});
            }

            // A missing selectedPackage reads as "", so a request without it clears a stored
            // package. Preferences and the launch change only when the value differs from the
            // stored one, so repeating the same request does not relaunch the app.
            String selectedPackage = message.optString(KEY_SELECTED_PACKAGE, "");
            String currentSelectedPackage = prefs.getString(PrefStrings.PREF_DEDICATE_DEVICE_SELECTED_PACKAGE, "");
            if (!currentSelectedPackage.equals(selectedPackage)) {
                editor.putString(PrefStrings.PREF_DEDICATE_DEVICE_SELECTED_PACKAGE, selectedPackage);
                editor.apply();

                if (enabled) {
                    startLockTaskActivity(selectedPackage);
                }
            }
            response.put(KEY_SELECTED_PACKAGE, selectedPackage);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                JSONObject requestedFeatures = message.optJSONObject(KEY_FEATURES);
                // Features start at NONE and gain one flag per true member; globalActions counts
                // as true when absent. Example: enabled with features {"home": true} gives HOME |
                // GLOBAL_ACTIONS. When disabled or no features object is sent, only GLOBAL_ACTIONS
                // is set.
                int features = DevicePolicyManager.LOCK_TASK_FEATURE_NONE;

                if ((enabled) && (requestedFeatures != null)) {
                    if (requestedFeatures.optBoolean(KEY_HOME, false)) {
                        features |= DevicePolicyManager.LOCK_TASK_FEATURE_HOME;
                    }
                    if (requestedFeatures.optBoolean(KEY_OVERVIEW, false)) {
                        features |= DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW;
                    }
                    if (requestedFeatures.optBoolean(KEY_GLOBAL_ACTIONS, true)) {
                        features |= DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS;
                    }
                    if (requestedFeatures.optBoolean(KEY_NOTIFICATIONS, false)) {
                        features |= DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS;
                    }
                    if (requestedFeatures.optBoolean(KEY_SYSTEM_INFO, false)) {
                        features |= DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO;
                    }
                    if (requestedFeatures.optBoolean(KEY_KEYGUARD, false)) {
                        features |= DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD;
                    }
                } else {
                    features = DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS;
                }

                // Throws on failure; the exception skips the rest of the steps and is caught
                // below.
                setLockTaskFeatures(features);
                response.put(KEY_FEATURES, "complete");
            } else {
                /* not supported by this runtime */
                response.put(KEY_FEATURES, "not supported");
            }

            response.put("status", "ok");
        }
        catch (Exception e) {
            Log.e(TAG, "handleLockTaskSettings", e);
        }

        return response;
    }
}
