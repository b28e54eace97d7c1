/*
 * Runs the device's check-in cycle with the management server and carries out the commands that
 * come back in its replies. executePingServer sends a ping through Comms with this object as the
 * completion handler. The ping carries the device ID, app version, push token and, when available,
 * the last location. It then runs the periodic policy upkeep and blocks on a latch until a reply
 * ends the exchange or five minutes pass. onSuccess dispatches each reply by its action to a
 * handler, which acts through DevicePolicyManager, location, accounts or Wi-Fi and reports a
 * result message back through Comms; the answer to that report again arrives at onSuccess or
 * onError. State shared across calls lives in the singleton's fields and in the app's
 * SharedPreferences: device ID, message key, wipe key and managed Play state.
 */
package com.zenmevik.drivestrike;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message Handler
 */


public class CheckinService extends Service implements Comms.CompletionHandler {
    /**
     * Public preference or config key exposed to other classes; nothing in this class reads it.
     */
    public static final String CONFIG_UNINSTALL_BLOCKED = "uninstallBlocked";

    /**
     * Top-level keys of the "config" JSON object handled by handleConfigure; each key present in
     * that object is applied independently and reported under the same key in the result.
     */
    private static final String CONFIG_DEVICE_SECURITY_CHALLENGE = "device_security_challenge";
    private static final String CONFIG_WORK_SECURITY_CHALLENGE = "work_security_challenge";
    /**
     * Keys inside the advanced_password object; any key that is absent falls back to
     * DEFAULT_PASSWORD_XXX_MIN_LENGTH, which is zero.
     */
    private static final String CONFIG_PASSWORD_MIN_LENGTH = "min_length";
    private static final String CONFIG_PASSWORD_MIN_LETTERS= "min_letters";
    private static final String CONFIG_PASSWORD_MIN_LOWER= "min_lowercase";
    private static final String CONFIG_PASSWORD_MIN_UPPER= "min_uppercase";
    private static final String CONFIG_PASSWORD_MIN_NON_LETTERS= "min_non_letters";
    private static final String CONFIG_PASSWORD_MIN_SYMBOL= "min_symbols";
    private static final String CONFIG_PASSWORD_MIN_NUMERIC= "min_numeric";
    private static final String CONFIG_PASSWORD_HISTORY_LENGTH = "history_length";
    /**
     * Given in days; handleAdvancedPasscode multiplies it by MILLIS_IN_DAY before passing it to
     * DevicePolicyManager.
     */
    private static final String CONFIG_PASSWORD_EXPIRATION_TIMEOUT = "expiration_timeout";
    private static final String CONFIG_PASSWORD_FAILED_ATTEMPT_FOR_WIPE = "failed_attempts_for_wipe";
    private static final String CONFIG_ADVANCED_PASSWORD = "advanced_password";
    private static final String CONFIG_DEFAULT_RUNTIME_PERMISSIONS = "default_runtime_permissions";
    private static final String CONFIG_SCREENSHOT_BLOCKING = "screenshot_blocking";
    private static final String CONFIG_ALWAYS_ON_VPN = "always_on_vpn";
    /**
     * Keys inside the always_on_vpn object: the VPN app's package name and whether traffic is
     * blocked while the VPN is down.
     */
    private static final String CONFIG_ALWAYS_ON_VPN_PACKAGE = "package";
    private static final String CONFIG_ALWAYS_ON_VPN_LOCKDOWN = "lockdown";
    private static final String CONFIG_WIFI_PROVISION = "wifi_provision";
    /**
     * Keys inside each element of the wifi_provision array; both are read with getString, so a
     * missing key aborts provisioning of that element and all later ones.
     */
    private static final String CONFIG_WIFI_PASSWORD = "password";
    private static final String CONFIG_WIFI_SSID_NAME = "ssid_name";
    private static final String CONFIG_LOCK_SCREEN_MESSAGE = "lock_screen_message";
    private static final String CONFIG_KEY = "config";

    private static final String CONFIG_LOCK_TASK_SETTINGS = "lock_task_settings";
    /**
     * Top-level key whose object holds one boolean per keyguard feature listed below;
     * handleControlSmartLock turns the true ones into a DevicePolicyManager feature bitmask.
     */
    private static final String CONFIG_CONTROL_SMART_LOCK = "keyguard_disable";

    private static final String CONFIG_CONTROL_SMART_LOCK_SECURE_CAMERA = "secure_camera";
    private static final String CONFIG_CONTROL_SMART_LOCK_SECURE_NOTIFICATIONS = "secure_notifications";
    private static final String CONFIG_CONTROL_SMART_LOCK_TRUST_AGENTS = "trust_agents";
    private static final String CONFIG_CONTROL_SMART_LOCK_UNREDACTED_NOTIFICATIONS = "unredacted_notifications";
    private static final String CONFIG_CONTROL_SMART_LOCK_FINGERPRINT = "fingerprint";
    private static final String CONFIG_CONTROL_SMART_LOCK_WIDGETS_ALL = "widgets_all";
    private static final String CONFIG_CONTROL_SMART_LOCK_FACE = "face";
    private static final String CONFIG_CONTROL_SMART_LOCK_IRIS = "iris";

    private static final String CONFIG_WORK_APP_PERMISSIONS = "work_app_permissions";
    /**
     * Public keys naming the parts of a per-app runtime permission entry, exposed for other
     * classes to use.
     */
    public static final String CONFIG_WORK_APP_PERMISSIONS_ARRAY = "runtimePermissions";
    public static final String CONFIG_WORK_APP_PERMISSIONS_PERMISSION = "permissionId";
    public static final String CONFIG_WORK_APP_PERMISSIONS_GRANT_STATE = "grantState";
    private static final String CONFIG_WORK_APP_PERMISSIONS_PACKAGE = "package";

    private static final String CONFIG_USER_RESTRICTIONS = "user_restrictions";
    private static final String CONFIG_PACKAGE_CONFIG = "packageConfig";

    /**
     * Shared default for every numeric passcode setting, so an omitted setting is sent to
     * DevicePolicyManager as zero.
     */
    private static final int DEFAULT_PASSWORD_XXX_MIN_LENGTH = 0;

    private static final String TAG = "DS:CheckinService";

    /**
     * Created fresh by each executePingServer call and counted down once by whichever path ends
     * the exchange; the ping thread waits on it.
     */
    private CountDownLatch mCountDownLatch = null;
    private FusedLocationProviderClient mLocationProviderClient = null;
    private LocationCallback mLocationCallback = null;
    /**
     * Singleton built by getInstance; Comms callbacks reach this instance, so the latch they count
     * down is the one executePingServer waits on.
     */
    private static CheckinService mInstance;
    private static long pingLocationInterval = 60 * 60 * 1000L;
    /**
     * Handler bound to the main looper, used for work that must not run on the check-in worker
     * thread, such as toasts and location requests.
     */
    private Handler mainThreadHandler;
    private ComponentName mAdminComponent = null;
    private Context mContext;
    private DevicePolicyManager mDevicePolicyManager = null;
    /**
     * Ownership flags read once in the private constructor; every handler checks them to decide
     * whether a policy call is allowed or reported as unsupported.
     */
    private boolean mProfileOwner = false;
    private boolean mDeviceOwner = false;
    private PackageConfig mPackageConfigUtil;


    /**
     * Internal result callback used by the managed Play account flows, which finish asynchronously
     * and report either a result object or an error text.
     */
    private interface SimpleObjectCallback {
        void onSuccess(Object message);
        void onError(String message);
    }

    /**
     * No-argument constructor needed for the instance the system creates when the service is
     * started; that instance leaves mContext and the other fields unset, and onStartCommand uses
     * only the service itself.
     */
    public CheckinService() {}

    // private constructor to force use of singleton factory
    private CheckinService(Context context) {
        // Every system handle the handlers rely on is resolved here once: the admin component,
        // DevicePolicyManager, both ownership flags and the package config helper.
        this.mContext = context;
        mainThreadHandler = new Handler(mContext.getMainLooper());
        mLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        mAdminComponent = DriveStrikeAdminReceiver.getComponentName(mContext);
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mProfileOwner = mDevicePolicyManager.isProfileOwnerApp(mContext.getPackageName());
        mDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(mContext.getPackageName());
        mPackageConfigUtil = new PackageConfig(mContext);
    }

    // factory method for singleton
    public static CheckinService getInstance(Context context) {
        // The first caller's context is kept for the life of the process; later calls ignore their
        // argument and return the same object.
        if (mInstance == null) {
            mInstance = new CheckinService(context);
        }
        return mInstance;
    }

    private DriveStrikeApp getDSApp() {
        return (DriveStrikeApp) mContext.getApplicationContext();
    }

    /**
     * Re-applies the passcode policy through ResetPasswordUtil; called during periodic upkeep and
     * again after each config command.
     */
    private void enforceConfigurationPolicies() {
        ResetPasswordUtil.getInstance(mContext).enforcePasscodePolicy();
    }
    private void ShowGooglePlayRequiredToast() {
        // Shown from the main thread: the check-in worker's thread has no Looper.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "Google Play is required for this app.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks for storage encryption only when the status is INACTIVE, so an active, activating or
     * unsupported state is left alone; any exception from the policy call is only logged.
     */
    private void requestEncryption() {
        try {
            if (mDevicePolicyManager.getStorageEncryptionStatus() ==
                    DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                mDevicePolicyManager.setStorageEncryption(mAdminComponent, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to setStorageEncryption", e);
        }
    }

    /**
     * Values stored under PREFS_MANAGED_PLAY_ENABLED to track the managed Play account: adding
     * while a token is requested, added or failed after the attempt, notset after removal, and
     * unsupported as a reply when the app owns neither device nor profile.
     */
    private static final String MANAGED_PLAY_ADDED = "added";
    private static final String MANAGED_PLAY_ADDING = "adding";
    private static final String MANAGED_PLAY_FAILED = "failed";
    private static final String MANAGED_PLAY_NOT_SET = "notset";
    private static final String MANAGED_PLAY_UNSUPPORTED = "unsupported";
    /**
     * Re-adds the managed Play account when preferences say it was added but the account manager
     * holds no accounts of type com.google.work; a missing preference defaults to "failed", so a
     * device that never added one is left alone.
     */
    private void enforceEnterpriseAccount() {
        AccountManager am = AccountManager.get(mContext);
        
        am.getAccounts();

        Account[] accounts = am.getAccountsByType("com.google.work");

        if(getDSApp().getPrefs().getString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, MANAGED_PLAY_FAILED).equals(MANAGED_PLAY_ADDED) && accounts.length == 0)
        {
            addUserPlayAccount(new SimpleObjectCallback() {
                @Override
                public void onSuccess(Object message) {
                    Log.i(TAG, "Successfully readded removed enterprise account");
                }

                @Override
                public void onError(String message){
                    Log.e(TAG, "enforceEnterpriseAccount() error: " + message);
                }
            });
        }
    }


    /**
     * Periodic upkeep run alongside each ping; executePingServer catches any exception thrown
     * here, so one failing step stops the steps after it but never the ping wait.
     */
    private void doOtherPeriodTasks() {
        /* Currently we do an unconditional prime of the location services
         * to ensure that accurate location data will be ready to use when it is
         * needed.
         */
        LocationUtils.getInstance(mContext).primeLocationServices();

        getDSApp().showAppIcon(mProfileOwner, mDeviceOwner);

        enforceConfigurationPolicies();

        ensureGooglePlayInstalled();

        requestEncryption();

        enforceEnterpriseAccount();

        mPackageConfigUtil.handlePackagesChanged();
    }

    private void handleLockTask() {
        DedicatedDevice dd = DedicatedDevice.getInstance(mContext);
        dd.getLockTaskPackages();
        dd.setLockTaskPackages(new String[] {"com.google.email"});
        dd.getLockTaskPackages();
    }


    /**
     * pingServer- kick off the ping to server
     *
     */
    public boolean executePingServer() {
        // A new latch per call, so a count-down from an earlier exchange cannot release this wait.
        mCountDownLatch = new CountDownLatch(1);

        // Sends the ping; the response callbacks count down mCountDownLatch
        pingServer();

        // Run the other periodic tasks
        try {
            // Runs while the ping reply is still in flight, since pingServer only posts work and
            // returns.
            doOtherPeriodTasks();
        }
        catch (Exception e) {
            Log.v(TAG, "Eating exception in doOtherPeriodTasks():", e);
        }

        // Wait (no longer than 5 minutes) for response to come back
        try {
            // False when interrupted, or when no reply came within five minutes.
            return mCountDownLatch.await(5, TimeUnit.MINUTES);
        }
        catch (InterruptedException e) {
            Log.v(TAG, "Timeout or interrupt in executePingServer");
            return false;
        }
    }

    /**
     * Builds and sends the ping asynchronously; the message goes out only from the location
     * callback on the main thread, so this method returns before anything is sent.
     */
    private void pingServer() {
        String pushToken = null;

        try {
            // Push registration failure is logged and the ping goes out without a deviceToken
            // rather than being abandoned.
            pushToken = Pushy.register(mContext);
        }
        catch (PushyException e) {
            Log.e(TAG, "Exception with push register", e);
        }


        final Map<String, String> params = new HashMap<>();
        final SharedPreferences prefs = getDSApp().getPrefs();

        params.put("action", "ping");
        // An unregistered device sends an empty deviceID, because the preference defaults to "".
        params.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));
        params.put("version", BuildConfig.VERSION_NAME);
        if(pushToken != null) {
            params.put("deviceToken", pushToken);
        }

        // Include data
        params.put("managedPlayEnabled", prefs.getString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, MANAGED_PLAY_NOT_SET));

        // Include the msg key so that service will know which AES passphrase to encrypt
        // the commands with
        final String msgKey = prefs.getString(PrefStrings.PREFS_MSG_KEY, null);
        // Without a message key nothing can be sent, so the latch is released at once and
        // executePingServer returns true without contacting the server.
        if (msgKey == null) {
            mCountDownLatch.countDown();
            return;
        }

        prefs.getLong(PrefStrings.PREFS_LAST_LOCATION_FIX, 0L);
        // The location request is posted to the main thread, and the message is sent from
        // whichever location callback fires, so the ping is sent with or without a location.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                LocationUtils.getInstance(mContext).getLastLocation(new LocationUtils.LocationMapCallback() {
                    @Override
                    public void onComplete(Location currentLocation) {
                        if (currentLocation != null) {
                            // The location map gets a deviceFix entry holding a JSON copy of its
                            // own fields; the whole map is then serialized as one string under the
                            // location parameter.
                            Map locationMessage = LocationUtils.getLocationMessage(currentLocation);
                            locationMessage.put("deviceFix", new JSONObject(locationMessage));
                            params.put("location", new JSONObject(locationMessage).toString());
                            Log.d(TAG, "Sending ping with location info: " + locationMessage.toString());

                            // Records when a location was last attached to a ping.
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putLong(PrefStrings.PREFS_LAST_LOCATION_FIX, System.currentTimeMillis());
                            prefsEditor.apply();
                        }

                        SendMessage(params, msgKey);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e(TAG, "Error requesting location. Won't send with ping. Error:" + errorMessage);

                        SendMessage(params, msgKey);
                    }
                });
            }
        });
    }

    /**
     * Every reply built by the handlers goes out with this object as the completion handler, so
     * the server's answer re-enters onSuccess or onError and can end the exchange.
     */
    private void SendMessage(Map<String, String> messageData, String msgKey) {
        Comms.getInstance(mContext).SendMessage(messageData, msgKey, this);
    }

    private void handleAuthorize(Map<String, String> serverMessageData) {
        // Verify that we have the required message id param
        String msgID = serverMessageData.get("msgID");
        // Without msgID the server cannot match the reply, so the command is dropped with no
        // answer sent.
        if (msgID == null || msgID.length() == 0) {
            Log.e(TAG, "Ignoring invalid message (missing msgID): " + serverMessageData.toString());
            return;
        }

        // Construct base message to send back to server (same for all auth results)
        final SharedPreferences prefs = getDSApp().getPrefs();
        Map<String, String> resultMessageData = new HashMap<>();
        resultMessageData.put("action", "authorizeComplete");
        resultMessageData.put("msgID", msgID);                // echo data the server provided us
        resultMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));

        /* look for the two arguments we expect in the message:
         * WipeKey
         * msgID (required)
         */
        String wipeKey = serverMessageData.get("wipeKey");
        // The wipe key stored here is the value handleWipeDevice later compares against; storing
        // it also marks the device Active.
        if (wipeKey != null && wipeKey.length() > 0 && msgID != null && msgID.length() > 0) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(PrefStrings.PREFS_WIPE_KEY, wipeKey);
            prefsEditor.putString(PrefStrings.PREFS_STATUS, "Active");
            prefsEditor.apply();

            resultMessageData.put("result", "Success");

            // Tells the status screen in this process to refresh now that the device is
            // authorized.
            final Intent intent = new Intent(ShowStatusActivity.BROADCAST_UPDATE_STATUS);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
        else {
            resultMessageData.put("result", "Error (missing required param)");
        }

        // Reply to server with the result of the attempt
        SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY,null));
    }



    /**
     * Locks the screen and, when the command carries lockPIN, sets that PIN as the new device
     * password. The reply stays "Success" with status "ok" unless a step below overwrites it.
     */
    private void handleLockDevice(Map<String, String> serverMessageData) {
        final SharedPreferences prefs = getDSApp().getPrefs();

        // Construct base message to send back to server (same for all auth results)
        Map<String, String> resultMessageData = new HashMap<>();
        resultMessageData.put("action", "lockComplete");
        resultMessageData.put("msgID", serverMessageData.get("msgID"));       // echo the msgID from the server
        resultMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));

        resultMessageData.put("result", "Success");
        resultMessageData.put("status", "ok");
        try {
            // check that device admin is activated
            if (! getDSApp().supportsDeviceAdmin()) {
                // Thrown here so the outer catch reports the message to the server, as no lock
                // call can be made.
                throw new Exception("This device does not support lock");
            }

            // Lock the screen

            try {
                // A profile owner on Android N or later also locks through the parent profile
                // instance, which acts on the whole device rather than only the work profile; a
                // failure here is only logged, and the PIN step still runs.
                mDevicePolicyManager.lockNow();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mProfileOwner) {
                    DevicePolicyManager managedDpm = mDevicePolicyManager.getParentProfileInstance(mAdminComponent);
                    managedDpm.lockNow();
                }

            } catch (Exception e) {
                Log.w(TAG, "failed to set the password", e);
            }

            // If there is a password, change it
            try {
                String newpin = serverMessageData.get("lockPIN");
                if (newpin != null) {
                    // must be able to clear password without knowing it
                    // See javadocs for setPasswordQuality() to understand password logic
                    int newPinLength = newpin.length();
                    // The current quality and minimum length of both the own and the parent policy
                    // are saved first so the finally block can put them back after the PIN is set.
                    int originalPasswordQuality = mDevicePolicyManager.getPasswordQuality(mAdminComponent);
                    int originalMinimumPasswordLength = mDevicePolicyManager.getPasswordMinimumLength(mAdminComponent);
                    DevicePolicyManager managedDpm = null;
                    int managedOriginalPasswordQuality = originalPasswordQuality;
                    int managedOriginalMinimumPasswordLength = originalMinimumPasswordLength;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mProfileOwner) {
                        managedDpm = mDevicePolicyManager.getParentProfileInstance(mAdminComponent);
                        managedOriginalPasswordQuality = managedDpm.getPasswordQuality(mAdminComponent);
                        managedOriginalMinimumPasswordLength = managedDpm.getPasswordMinimumLength(mAdminComponent);
                    }
                    try {

                        // The policy is loosened to numeric with a minimum length equal to the PIN
                        // length so that the server's PIN is accepted. For "1234" the minimum
                        // becomes 4, and the original values return in the finally block.
                        mDevicePolicyManager.setPasswordQuality(mAdminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                        mDevicePolicyManager.setPasswordMinimumLength(mAdminComponent, newPinLength);
                        if (managedDpm != null) {
                            managedDpm.setPasswordQuality(mAdminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                            managedDpm.setPasswordMinimumLength(mAdminComponent, newPinLength);
                        }

                        // Before Android O the password is reset directly; from O on, a reset
                        // token is required and must already be active on the device.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            if (!mDevicePolicyManager.resetPassword(newpin, 0)) {
                                resultMessageData.put("result", "Error: setting password failed.");
                                resultMessageData.put("status", "error");
                            }
                        } else {
                            String token = serverMessageData.get("resetPasswordToken");
                            if (token == null || token.isEmpty()) {
                                resultMessageData.put("result", "Error: resetPasswordToken is required for this device, but is not included in the command. The device was still locked.");
                                resultMessageData.put("status", "error");
                            } else {
                                if (!mDevicePolicyManager.isResetPasswordTokenActive(mAdminComponent)) {
                                    resultMessageData.put("result", "Error: the stored token reset token is not active. The device was still locked.");
                                    resultMessageData.put("status", "error");
                                } else {
                                    // The token arrives base64-encoded in the command and is
                                    // decoded to the raw bytes resetPasswordWithToken expects.
                                    final byte[] tokenAsByteArr = Comms.base64decode(token);

                                    if (!mDevicePolicyManager.resetPasswordWithToken(mAdminComponent, newpin, tokenAsByteArr, 0)) {
                                        resultMessageData.put("result", "Error: password does not meet minimum requirements. The device was still locked.");
                                        resultMessageData.put("status", "error");
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "failed to set the password", e);
                        // Rethrown so the outer catch records the exception message in the reply,
                        // after the finally block has restored the policy.
                        throw e;
                    } finally {
                        try {
                            // Runs on success and on failure, so the temporary numeric policy is
                            // not left in place; a failure to restore is only logged.
                            mDevicePolicyManager.setPasswordQuality(mAdminComponent, originalPasswordQuality);
                            mDevicePolicyManager.setPasswordMinimumLength(mAdminComponent, originalMinimumPasswordLength);
                            if (managedDpm != null) {
                                managedDpm.setPasswordQuality(mAdminComponent, managedOriginalPasswordQuality);
                                managedDpm.setPasswordMinimumLength(mAdminComponent, managedOriginalMinimumPasswordLength);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception trying to restore original settings", e);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "failed to lock and/or reset password", e);
                resultMessageData.put("result", "Error:" + e.getMessage());
                resultMessageData.put("status", "error");
            }
        }
        catch (Exception e) {
            Log.w(TAG, "failed to lock and/or reset password", e);
            resultMessageData.put("result", "Error:" + e.getMessage());
            resultMessageData.put("status", "error");
        }



        // Reply to server with the result of the attempt
        SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY, null));
    }

    private void handleRebootDevice(Map<String, String> serverMessageData) {
        final SharedPreferences prefs = getDSApp().getPrefs();

        // Construct base message to send back to server (same for all auth results)
        Map<String, String> resultMessageData = new HashMap<>();
        resultMessageData.put("action", "rebootComplete");
        resultMessageData.put("msgID", serverMessageData.get("msgID"));       // echo the msgID from the server
        resultMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));

        resultMessageData.put("result", "Success");
        try {
            // Reboot through DevicePolicyManager needs device ownership and Android N or later;
            // otherwise the thrown message becomes the result text.
            if (!mDeviceOwner || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                throw new Exception("Reboot not allowed on this device when not device owner");
            }
            mDevicePolicyManager.reboot(mAdminComponent);
        }
        catch (Exception e) {
            Log.e(TAG, "handleRebootDevice failed", e);
            resultMessageData.put("result", e.getMessage());
            resultMessageData.put("status", "error");
        }

        // Reply to server with the result of the attempt
        SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY,null));
    }

    /**
     * Returns true when any secure lock is set. From M on, the keyguard's isDeviceSecure answers
     * directly; before that, a secure keyguard or the pattern setting equal to 1 counts.
     */
    private boolean isDeviceSecured() {
        boolean passwordState;
        boolean patternState = false;

        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            passwordState = km.isDeviceSecure();
        }
        else {

            passwordState = km.isKeyguardSecure();

            // Determine if the user has a pattern
            int mode = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.LOCK_PATTERN_ENABLED, 0);

            if (mode == 1)
                patternState = true;
        }

        return passwordState || patternState;
    }

    /**
     * Maps the storage encryption status to a localized string; a status not listed below, or a
     * release before Honeycomb, leaves the "unknown" string.
     */
    private String isDeviceEncrypted() {
        String state;
        int encryptionStatus = mDevicePolicyManager.getStorageEncryptionStatus();
        state = mContext.getString(R.string.device_encryption_unknown);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            switch (encryptionStatus) {
                case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                    state = mContext.getString(R.string.device_encryption_unsupported);
                    break;
                case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                    state = mContext.getString(R.string.device_encryption_not_enabled);
                    break;
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
                // Activating, active and per-user encryption are all reported the same way.
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
                    state = mContext.getString(R.string.device_encryption_enabled);
                    break;

                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
                    state = mContext.getString(R.string.device_encryption_without_password);
                    break;
            }
        }
        return state;
    }

    /**
     * From JELLY_BEAN_MR2 on, the app counts as enabled when any active admin belongs to its
     * package. On older releases, a successful call to getStorageEncryptionStatus is taken as the
     * sign.
     */
    private boolean isDeviceMdmEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            List<ComponentName> activeAdmins = mDevicePolicyManager.getActiveAdmins();

            String packageName = mContext.getPackageName();
            for (ComponentName activeAdmin: activeAdmins) {
                if (packageName.equals(activeAdmin.getPackageName())) {
                    return true;
                }
            }
        } else {
            try {
                mDevicePolicyManager.getStorageEncryptionStatus();
                return true;
            } catch (Exception e) {
                // if invoking getStorageEncryptionStatus() requires a Admin
                return false;
            }
        }
        return false;
    }
    /**
     * Adds Google sign-in details when an account is signed in, then adds EmailAccounts with every
     * account name that matches the email pattern.
     */
    private void getEmailAddresses(Map<String, Object> map) {
        //Detect the device's google account
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(mContext);
        if (acct != null) {
            map.put("GoogleEmail", acct.getEmail());
            map.put("GoogleId", acct.getId());
            map.put("GoogleIdToken", acct.getIdToken());
        }

        //Detect the additional device accounts
        List<String> possibleEmails = new ArrayList<>();

        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        // EmailAccounts is added only when the device has accounts at all; if none of them look
        // like email addresses, it is an empty list.
        if (accounts.length > 0) {
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    possibleEmails.add(account.name);
                }
            }
            map.put("EmailAccounts", possibleEmails);
        }
    }

    private String getDeviceName() {
        // The user-visible device name setting exists from N_MR1 on; older releases report a fixed
        // placeholder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return Settings.Global.getString(mContext.getContentResolver(), Settings.Global.DEVICE_NAME);
        } else {
            return "Not available";
        }
    }

    private String getSerialNumber() {
        // Build.SERIAL serves as the fallback; on O and later Build.getSerial is tried, and a
        // SecurityException keeps the fallback.
        String serialNumber = Build.SERIAL;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serialNumber = Build.getSerial();
            } catch (SecurityException e) {
                Log.i(TAG, "unable to read serial number", e);
            }
        }
        return serialNumber;
    }


    /**
     * Collects device facts into one map, serializes it to JSON and sends that string as the
     * result of infoComplete.
     */
    private void handleInfo(Map<String, String> serverMessageData) {
        final SharedPreferences prefs = getDSApp().getPrefs();

        // Construct base message to send back to server (same for all auth results)
        Map<String, String> resultMessageData = new HashMap<>();
        resultMessageData.put("action", "infoComplete");
        resultMessageData.put("msgID", serverMessageData.get("msgID"));      // echo server data
        resultMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));

        Map<String, Object> map = new HashMap<>();
        map.put("OSVersionString", System.getProperty("os.version"));
        // OSVersion and APILevel both carry the SDK integer as a string.
        map.put("OSVersion", "" + Build.VERSION.SDK_INT);
        map.put("APILevel", "" + Build.VERSION.SDK_INT);
        map.put("Device", Build.DEVICE);
        map.put("Model", Build.MODEL);
        map.put("Manufacturer", Build.MANUFACTURER);
        map.put("Product", Build.PRODUCT);
        map.put("IsDeviceSecured", isDeviceSecured());
        map.put("IsDeviceEncrypted", isDeviceEncrypted());
        map.put("IsDeviceMdmEnabled", isDeviceMdmEnabled());

        map.put("IsProfileOwner", mProfileOwner);
        map.put("IsDeviceOwner", mDeviceOwner);

        map.put("DeviceName", getDeviceName());
        map.put("SerialNumber", getSerialNumber());
        // The Wi-Fi MAC is available through DevicePolicyManager only to a device owner on N or
        // later, so the key is absent otherwise.
        if (mDeviceOwner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            map.put("WifiMacAddress", mDevicePolicyManager.getWifiMacAddress(mAdminComponent));
        }

        // We need runtime permission READ_PHONE_STATE (dangerous permission)
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone identifiers are read when READ_PHONE_STATE is granted and the app is device or
        // profile owner, or when the app has carrier privileges on LOLLIPOP_MR1 or later.
        boolean hasRequiredPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && (mProfileOwner || mDeviceOwner);
        boolean canReadDeviceId = hasRequiredPermission || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && telephonyManager.hasCarrierPrivileges());
        if (canReadDeviceId) {
            try {

                map.put("DeviceId(IMEI/MEID)", telephonyManager.getDeviceId());
                map.put("DeviceSoftwareVersion", telephonyManager.getDeviceSoftwareVersion());
                map.put("SimSerialNumber", telephonyManager.getSimSerialNumber());
                map.put("SimPhoneNumber", telephonyManager.getLine1Number());
            } catch (Exception ex) {
                Log.e(TAG, "handleInfo: ", ex);
                map.put("PhoneState", "Error, permissions not granted for phone state");
            }
        } else{
            map.put("PhoneState", "Error, permissions not granted for phone state");
        }
        map.put("AndroidId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

        map.put("LocalIPAddress", getLocalIpAddress());

        // Add Email Addresses
        getEmailAddresses(map);

        JSONObject resultJSON = new JSONObject(map);
        resultMessageData.put("result", resultJSON.toString());

        SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY, null));

    }

    /**
     * Wipes the device only when the command's wipeKey matches, ignoring case, the key saved by
     * handleAuthorize; a device that was never authorized has no saved key, so the comparison
     * fails.
     */
    private void handleWipeDevice(Map<String, String> serverMessageData) {
        final SharedPreferences prefs = getDSApp().getPrefs();

        // Construct base message to send back to server (same for all auth results)
        Map<String, String> resultMessageData = new HashMap<>();
        resultMessageData.put("action", "wipeComplete");
        resultMessageData.put("msgID", serverMessageData.get("msgID"));       // echo server data
        resultMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));

        try {
            // check that device admin is activated
            if (! getDSApp().supportsDeviceAdmin()) {
                throw new Exception("This device does not support wipe");
            }

            // Just do security checking and let DevicePolicyManager do the heavy lifting

            // Compare submitted wipe key with the saved one
            String submittedWipeKey = serverMessageData.get("wipeKey");
            String savedWipeKey = prefs.getString(PrefStrings.PREFS_WIPE_KEY, null);
            if (submittedWipeKey != null && submittedWipeKey.equalsIgnoreCase(savedWipeKey) ) {
                // Success - wipe the device
                Log.e("CheckinService", "handleWipe: wiping the device");

                try {
                    Log.i(TAG, "Clearing any user restriction preventing factory reset before issuing wipe");

                    // Restrictions against factory reset and safe boot are cleared first so
                    // wipeData is not blocked by this app's own policy; a failure here is logged
                    // and the wipe is still attempted.
                    mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_FACTORY_RESET);
                    mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_SAFE_BOOT);
                } catch (Exception e) {
                    Log.e(TAG, "Error clearing user restrictions", e);
                }

                Log.i(TAG, "Issuing wipe now");

                // Flag 0 requests a plain wipe with no extra options; on success no result key is
                // set before the reply below is sent.
                mDevicePolicyManager.wipeData(0);

                Log.i(TAG, "Finished call to initiate wipe");
            } else {
                // Invalid wipe key - do not wipe the device
                resultMessageData.put("result", "Error (invalid wipeKey)");
            }
        }
        catch (Exception e) {
            Log.w(TAG, "failed to wipe device", e);
            resultMessageData.put("result", "Error:" + e.getMessage());
            resultMessageData.put("status", "error");
        }

        // Send message to server indicating success or failure of command
        SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY,null));
    }

    /**
     * Lists the host addresses of every network interface, IPv4 and IPv6 alike, skipping loopback;
     * a SocketException returns whatever was collected before it.
     */
    private List<String> getLocalIpAddress() {
        List<String> ipAddresses = new ArrayList<>();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress();
                        ipAddresses.add(ipAddress);
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return ipAddresses;
    }

    /**
     * The reply is sent from the location callback, so resultMessageData is final and filled in
     * once a fresh fix (requested with true) or an error arrives.
     */
    private void handleLocate(Map<String, String> serverMessageData) {
        final SharedPreferences prefs = getDSApp().getPrefs();

        // Construct base message to send back to server (same for all auth results)
        final Map<String, String> resultMessageData = new HashMap<>();
        resultMessageData.put("action", "locateComplete");
        resultMessageData.put("msgID", serverMessageData.get("msgID"));      // echo server data
        resultMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));

        resultMessageData.put("status", "ok");
        LocationUtils.getInstance(mContext).getUpdatedLocation(true, new LocationUtils.LocationMapCallback() {
            @Override
            public void onComplete(Location resultLocation) {
                Map<String,Object> resultMap = new HashMap<>();
                // The fix is nested under deviceFix and the map is serialized to a JSON string as
                // the result.
                Map locationMap = LocationUtils.getLocationMessage(resultLocation);

                resultMap.put("deviceFix", new JSONObject(locationMap));

                JSONObject dataJSON = new JSONObject(resultMap);
                resultMessageData.put("result", dataJSON.toString());
                SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY,null));
            }

            @Override
            public void onError(String errorMessage) {
                resultMessageData.put("result", errorMessage);
                resultMessageData.put("status", "error");
                SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY,null));
            }
        });
    }
    private void runCommandLine() {

        try {
            Process process = Runtime.getRuntime().exec("sudo shutdown -r now");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int read;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();
            process.waitFor();
            Log.i(TAG, output.toString());
        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
        }
    }

    /**
     * Reschedules the periodic check-in with the pingInterval value from the command, passed
     * unchanged to PeriodicJobService.
     */
    private void handlePingInterval(Map<String, String> serverMessageData) {
        final SharedPreferences prefs = getDSApp().getPrefs();

        // Construct base message to send back to server (same for all auth results)
        Map<String, String> resultMessageData = new HashMap<>();
        resultMessageData.put("action", "pingIntervalComplete");
        resultMessageData.put("msgID", serverMessageData.get("msgID"));      // echo server data
        resultMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));

        try {
            // Request to change the ping time interval
            Long newInterval = Long.parseLong(serverMessageData.get("pingInterval"));

            // A missing or non-numeric pingInterval makes Long.parseLong throw, so scheduling is
            // skipped and the error branch fills the reply.
            PeriodicJobService.schedulePeriodicCheckin(mContext, newInterval);
            resultMessageData.put("result", "Success");
        }
        catch (Exception e) {
            resultMessageData.put("status", "error");
            resultMessageData.put("error", "missing or invalid value for 'pingInterval'");
            resultMessageData.put("result", "Error:" + e.getMessage());
        }

        // Send message to server indicating success or failure
        SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY,null));
    }

    /**
     * Applies each setting present in the config JSON and reports one result per key; an exception
     * that escapes a handler skips the remaining keys and is reported under "General Exception".
     */
    private void handleConfigure(Map<String, String> serverMessageData) {
        final SharedPreferences prefs = getDSApp().getPrefs();

        // Construct base message to send back to server (same for all auth results)
        Map<String, String> resultMessageData = new HashMap<>();
        resultMessageData.put("action", "configComplete");
        resultMessageData.put("msgID", serverMessageData.get("msgID"));      // echo server data
        resultMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));

        JSONObject resultJSONObject;
        Map<String,Object> resultMap = new HashMap<>();
        try {
            // A missing config entry or text that is not a JSON object throws here, so nothing is
            // applied and only the general exception is reported.
            JSONObject configData = new JSONObject(serverMessageData.get(CONFIG_KEY));
            if (configData.has(CONFIG_LOCK_SCREEN_MESSAGE))
            {
                resultMap.put(CONFIG_LOCK_SCREEN_MESSAGE, handleSetLockScreenMessage(configData.optString(CONFIG_LOCK_SCREEN_MESSAGE)));
            }
            if (configData.has(CONFIG_DEVICE_SECURITY_CHALLENGE)) {
                resultMap.put(CONFIG_DEVICE_SECURITY_CHALLENGE, handleDeviceSecurityChallenge(configData.optString(CONFIG_DEVICE_SECURITY_CHALLENGE)));
            }
            if (configData.has(CONFIG_WORK_SECURITY_CHALLENGE)) {
                resultMap.put(CONFIG_WORK_SECURITY_CHALLENGE, handleWorkSecurityChallenge(configData.optString(CONFIG_WORK_SECURITY_CHALLENGE)));
            }
            if (configData.has(CONFIG_ADVANCED_PASSWORD)) {
                JSONObject advancedPassword = configData.optJSONObject(CONFIG_ADVANCED_PASSWORD);

                // The settings go to this admin's own policy first; for a profile owner on N or
                // later they are then applied to the parent profile, whose result replaces the
                // first one under the same key.
                resultMap.put(CONFIG_ADVANCED_PASSWORD, handleAdvancedPasscode(advancedPassword, mDevicePolicyManager));
                if (mProfileOwner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DevicePolicyManager managedDpm = mDevicePolicyManager.getParentProfileInstance(mAdminComponent);
                    resultMap.put(CONFIG_ADVANCED_PASSWORD, handleAdvancedPasscode(advancedPassword, managedDpm));
                }
            }
            if (configData.has(CONFIG_DEFAULT_RUNTIME_PERMISSIONS)) {
                resultMap.put(CONFIG_DEFAULT_RUNTIME_PERMISSIONS, handleSetDefaultRuntimePermissions(configData.optString(CONFIG_DEFAULT_RUNTIME_PERMISSIONS)));
            }
            if (configData.has(CONFIG_SCREENSHOT_BLOCKING)) {
                resultMap.put(CONFIG_SCREENSHOT_BLOCKING, handleScreenshotBlocking(configData.optBoolean(CONFIG_SCREENSHOT_BLOCKING)));
            }
            if (configData.has(CONFIG_ALWAYS_ON_VPN)) {
                // When always_on_vpn is not a JSON object, optJSONObject returns null and the next
                // call throws into the outer catch.
                JSONObject alwaysOnVpn = configData.optJSONObject(CONFIG_ALWAYS_ON_VPN);
                resultMap.put(CONFIG_ALWAYS_ON_VPN, handleAlwaysOnVPN(alwaysOnVpn.optString(CONFIG_ALWAYS_ON_VPN_PACKAGE), alwaysOnVpn.optBoolean(CONFIG_ALWAYS_ON_VPN_LOCKDOWN)));
            }
            if (configData.has(CONFIG_WIFI_PROVISION)) {
                resultMap.put(CONFIG_WIFI_PROVISION, handleProvisionWIFISimple(configData.optJSONArray(CONFIG_WIFI_PROVISION)));
            }
            if (configData.has(CONFIG_CONTROL_SMART_LOCK)) {
                resultMap.put(CONFIG_CONTROL_SMART_LOCK, handleControlSmartLock(configData.optJSONObject(CONFIG_CONTROL_SMART_LOCK)));
            }
            if (configData.has(CONFIG_USER_RESTRICTIONS)) {
                resultMap.put(CONFIG_USER_RESTRICTIONS, handleSetUserRestrictions(configData.optJSONObject(CONFIG_USER_RESTRICTIONS)));
            }
            if (configData.has(CONFIG_PACKAGE_CONFIG)) {
                resultMap.put(CONFIG_PACKAGE_CONFIG, handlePackageConfig(configData.optJSONObject(CONFIG_PACKAGE_CONFIG)));
            }
            if (configData.has(CONFIG_LOCK_TASK_SETTINGS)) {
                JSONObject lockTaskSettingsResult = handleLockTaskSettings(configData.optJSONObject(CONFIG_LOCK_TASK_SETTINGS));
                // handleLockTaskSettings returns null after an exception, and the key is then left
                // out of the result.
                if (lockTaskSettingsResult != null) {
                    resultMap.put(CONFIG_LOCK_TASK_SETTINGS, lockTaskSettingsResult);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "handleConfigure", e);
            resultMap.put("General Exception", e.getMessage());
        }
        resultJSONObject = new JSONObject(resultMap);
        resultMessageData.put("result", resultJSONObject.toString());
        // Send message to server indicating success or failure
        SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY,null));
        // Runs after the reply is sent, so the passcode policy reflects any password settings just
        // changed.
        enforceConfigurationPolicies();
    }

    /**
     * Each policy handler below starts its status at "error", so an exception before the status is
     * updated reports "error".
     */
    private JSONObject handleSetLockScreenMessage(String message) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("status", "error");
            // The lock screen owner message needs device ownership and Android N or later;
            // otherwise the status is "unsupported".
            if (mDeviceOwner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mDevicePolicyManager.setDeviceOwnerLockScreenInfo(mAdminComponent, message);
                returnObject.put("status", "ok");
            } else {
                returnObject.put("status", "unsupported");
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleSetLockScreenMessage: ", ex);
        }
        return returnObject;
    }

    /**
     * Translates a DevicePolicyManager constant name sent by the server into its value; any other
     * text, including null, throws, and the caller reports "error".
     */
    private int passwordQualityToInt(String passwordQuality) throws Exception {
        if ("PASSWORD_QUALITY_UNSPECIFIED".equals(passwordQuality)) {
            return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        } else if ("PASSWORD_QUALITY_SOMETHING".equals(passwordQuality)) {
            return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        } else if ("PASSWORD_QUALITY_BIOMETRIC_WEAK".equals(passwordQuality)) {
            return DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK;
        } else if ("PASSWORD_QUALITY_NUMERIC".equals(passwordQuality)) {
            return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        } else if ("PASSWORD_QUALITY_NUMERIC_COMPLEX".equals(passwordQuality)) {
            return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
        } else if ("PASSWORD_QUALITY_ALPHABETIC".equals(passwordQuality)) {
            return DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
        } else if ("PASSWORD_QUALITY_ALPHANUMERIC".equals(passwordQuality)) {
            return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        } else if ("PASSWORD_QUALITY_COMPLEX".equals(passwordQuality)) {
            return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        }
        throw new Exception("Invalid password quality:" + passwordQuality);
    }

    private JSONObject handleDeviceSecurityChallenge(String passwordComplexity) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("status", "error");
            // A profile owner on N or later sets the quality through the parent profile instance,
            // which governs the device lock; a device owner sets it on its own policy.
            if (mProfileOwner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DevicePolicyManager managedDpm = mDevicePolicyManager.getParentProfileInstance(mAdminComponent);
                managedDpm.setPasswordQuality(mAdminComponent, passwordQualityToInt(passwordComplexity));
                returnObject.put("status", "ok");
            } else if (mDeviceOwner) {
                mDevicePolicyManager.setPasswordQuality(mAdminComponent, passwordQualityToInt(passwordComplexity));
                returnObject.put("status", "ok");
            } else {
                returnObject.put("status", "unsupported");
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleDeviceSecurityChallenge: ", ex);
        }
        return returnObject;
    }

    private JSONObject handleWorkSecurityChallenge(String passwordComplexity) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("status", "error");
            // Sets the quality on this admin's own policy; for a profile owner that is the work
            // profile, for a device owner the device itself.
            if (mDeviceOwner || mProfileOwner) {
                mDevicePolicyManager.setPasswordQuality(mAdminComponent, passwordQualityToInt(passwordComplexity));
                returnObject.put("status", "ok");
            } else {
                returnObject.put("status", "unsupported");
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleWorkSecurityChallenge: ", ex);
        }
        return returnObject;
    }

    private JSONObject handleAdvancedPasscode(JSONObject passcodeConfig, DevicePolicyManager devicePolicyManager) {
        JSONObject returnObject = new JSONObject();
        try
        {
            returnObject.put("status", "error");
            // The current quality decides which limits can be applied, so a quality set earlier in
            // the same config command is already in effect.
            int passwordQuality = devicePolicyManager.getPasswordQuality(mAdminComponent);
            // apply settings
            int min_length = passcodeConfig.optInt(CONFIG_PASSWORD_MIN_LENGTH, DEFAULT_PASSWORD_XXX_MIN_LENGTH);
            int min_letters = passcodeConfig.optInt(CONFIG_PASSWORD_MIN_LETTERS, DEFAULT_PASSWORD_XXX_MIN_LENGTH);
            int min_lower = passcodeConfig.optInt(CONFIG_PASSWORD_MIN_LOWER, DEFAULT_PASSWORD_XXX_MIN_LENGTH);
            int min_upper = passcodeConfig.optInt(CONFIG_PASSWORD_MIN_UPPER, DEFAULT_PASSWORD_XXX_MIN_LENGTH);
            int min_non_letters = passcodeConfig.optInt(CONFIG_PASSWORD_MIN_NON_LETTERS, DEFAULT_PASSWORD_XXX_MIN_LENGTH);
            int min_symbol = passcodeConfig.optInt(CONFIG_PASSWORD_MIN_SYMBOL, DEFAULT_PASSWORD_XXX_MIN_LENGTH);
            int min_numeric = passcodeConfig.optInt(CONFIG_PASSWORD_MIN_NUMERIC, DEFAULT_PASSWORD_XXX_MIN_LENGTH);
            // Days are turned into milliseconds in long arithmetic: 30 days gives 30 × 86,400,000
            // = 2,592,000,000 ms. Zero is passed through unchanged.
            long expiration_timeout = passcodeConfig.optInt(CONFIG_PASSWORD_EXPIRATION_TIMEOUT, DEFAULT_PASSWORD_XXX_MIN_LENGTH) * MILLIS_IN_DAY;
            int history_length = passcodeConfig.optInt(CONFIG_PASSWORD_HISTORY_LENGTH, DEFAULT_PASSWORD_XXX_MIN_LENGTH);
            int failed_attempts_for_wipe = passcodeConfig.optInt(CONFIG_PASSWORD_FAILED_ATTEMPT_FOR_WIPE, DEFAULT_PASSWORD_XXX_MIN_LENGTH);
            // Minimum length is applied only for numeric or stronger qualities, and the per-class
            // character counts only for COMPLEX, so other qualities keep their earlier values.
            if (passwordQuality >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                devicePolicyManager.setPasswordMinimumLength(mAdminComponent, min_length);
            }
            if (passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                devicePolicyManager.setPasswordMinimumLetters(mAdminComponent, min_letters);
                devicePolicyManager.setPasswordMinimumLowerCase(mAdminComponent, min_lower);
                devicePolicyManager.setPasswordMinimumUpperCase(mAdminComponent, min_upper);
                devicePolicyManager.setPasswordMinimumNonLetter(mAdminComponent, min_non_letters);
                devicePolicyManager.setPasswordMinimumNumeric(mAdminComponent, min_numeric);
                devicePolicyManager.setPasswordMinimumSymbols(mAdminComponent, min_symbol);
            }
            // Expiration, history and wipe-after-failures are applied whatever the quality, with
            // zero when the key was absent.
            devicePolicyManager.setPasswordExpirationTimeout(mAdminComponent, expiration_timeout);
            devicePolicyManager.setPasswordHistoryLength(mAdminComponent, history_length);
            devicePolicyManager.setMaximumFailedPasswordsForWipe(mAdminComponent, failed_attempts_for_wipe);
            returnObject.put("status", "ok");
        }
        catch (Exception exception)
        {
            Log.e(TAG, "handleAdvancedPasscode", exception);
        }

        return returnObject;
    }

    private JSONObject handleSetDefaultRuntimePermissions(String policyValue) {
        JSONObject returnValue = new JSONObject();
        try {
            returnValue.put("status", "error");
            // Permission policy needs device or profile ownership and Android M or later; an
            // unknown policy name throws, so the status stays "error".
            if ((mDeviceOwner || mProfileOwner) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionValue;
                if ("PERMISSION_POLICY_PROMPT".equals(policyValue)) {
                    permissionValue = DevicePolicyManager.PERMISSION_POLICY_PROMPT;
                } else if ("PERMISSION_POLICY_AUTO_GRANT".equals(policyValue)) {
                    permissionValue = DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT;
                } else if ("PERMISSION_POLICY_AUTO_DENY".equals(policyValue)) {
                    permissionValue = DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY;
                } else {
                    throw new Exception("Unsupported policyValue" + policyValue);
                }

                mDevicePolicyManager.setPermissionPolicy(mAdminComponent, permissionValue);

                returnValue.put("status", "ok");
            } else {
                returnValue.put("status", "unsupported");
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleSetDefaultRuntimePermissions: ", ex);
        }
        return returnValue;
    }

    private JSONObject handleScreenshotBlocking(boolean isEnabled) {
        JSONObject returnValue = new JSONObject();
        try {
            returnValue.put("status", "error");
            if (mDeviceOwner || mProfileOwner) {
                // True disables screen capture for the scope this admin controls.
                mDevicePolicyManager.setScreenCaptureDisabled(mAdminComponent, isEnabled);
                returnValue.put("status", "ok");
            } else {
                returnValue.put("status", "unsupported");
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleScreenshotBlocking: ", ex);
        }
        return returnValue;
    }

    private JSONObject handleAlwaysOnVPN(String packageName, boolean lockdown) {
        JSONObject returnValue = new JSONObject();
        try {
            returnValue.put("status", "error");
            if (mDeviceOwner || mProfileOwner) {
                // Always-on VPN needs ownership and Android N or later; either missing condition
                // reports "unsupported".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mDevicePolicyManager.setAlwaysOnVpnPackage(mAdminComponent, packageName, lockdown);
                    returnValue.put("status", "ok");
                } else {
                    returnValue.put("status", "unsupported");
                }
            } else {
                returnValue.put("status", "unsupported");
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleAlwaysOnVPN: ", ex);
        }
        return returnValue;
    }

    /**
     * Saves each listed network, reusing any configuration whose SSID equals the given name.
     * Status is "ok" only when every network saved; a JSON error in any element stops the loop and
     * leaves "error".
     */
    private JSONObject handleProvisionWIFISimple(JSONArray wifiNetworks) {
        JSONObject responseObject = new JSONObject();
        boolean success = true;
        try {
            responseObject.put("status", "error");
            for (int i = 0; i < wifiNetworks.length(); i++) {
                JSONObject currentNetwork = wifiNetworks.getJSONObject(i);
                String ssid = currentNetwork.getString(CONFIG_WIFI_SSID_NAME);
                String password = currentNetwork.getString(CONFIG_WIFI_PASSWORD);
                // Reuse an existing configuration for this SSID if there is one.
                WifiConfiguration wifiConfiguration = getWifiConfigurationBySSID(mContext, ssid);
                if (wifiConfiguration == null) {
                    // Configure a new network.
                    wifiConfiguration = new WifiConfiguration();
                }
                // Now configure the network.
                wifiConfiguration.SSID = ssid;
                // A password adds a WPA-PSK key quoted as a passphrase; with an empty password no
                // key is set.
                if (!TextUtils.isEmpty(password)) {
                    // A personal network: the pre-shared key is the quoted passphrase.
                    wifiConfiguration.preSharedKey = "\"" + password + "\"";
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                }
                boolean result = saveWifiConfiguration(mContext, wifiConfiguration);
                if (!result) {
                    success = false;
                }
            }
            if (success) {
                responseObject.put("status", "ok");
            } else {
                responseObject.put("status", "error");
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleProvisionWIFISimple", ex);
        }
        return responseObject;
    }

    /**
     * Finds a WiFi configuration by network SSID and returns the configuration if found, otherwise
     * null.
     */
    @Nullable
    private static WifiConfiguration getWifiConfigurationBySSID (
            Context context, @Nullable String ssid) {
        // An empty or null SSID never matches, so the caller creates a new configuration.
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Walks the configured networks and returns the first one whose SSID field equals the
            // argument exactly.
            List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
                if (ssid.equals(wifiConfiguration.SSID)) {
                    return wifiConfiguration;
                }
            }
        }
        return null;
    }

    private static boolean saveWifiConfiguration(Context context, WifiConfiguration wifiConfiguration) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // A configuration not yet known to the system has networkId -1, so it is added; a
            // reused one is updated in place.
            int netID = wifiConfiguration.networkId;
            if (netID == -1) {
                netID = wifiManager.addNetwork(wifiConfiguration);
            } else {
                netID = wifiManager.updateNetwork(wifiConfiguration);
            }

            // If either operation above returned network ID -1 it means
            // the network configuration couldn't be saved
            if (netID != -1) {
                // Enable the network without disabling the others
                wifiManager.enableNetwork(netID, false);
                // Commit changes
                boolean isSaved = wifiManager.saveConfiguration();
                // If the commit fails the network just added or updated is removed, so no
                // half-saved entry stays behind.
                if (!isSaved) {
                    // Attempt to remove network if saving configuration failed
                    wifiManager.removeNetwork(netID);
                    return false;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Parses and returns an instance of X509Certificate from the supplied content URI.
     */
    private X509Certificate parseX509Certificate(Uri certificateUri) {
        // The stream is closed by try-with-resources; an I/O or certificate parsing error is
        // logged and null is returned.
        try (InputStream certInputStream = mContext.getContentResolver().openInputStream(certificateUri)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(certInputStream);
        } catch (IOException | CertificateException e) {
            Log.e(TAG, "parseX509Certificate: ", e);
        }
        return null;
    }

    /**
     * Adds each restriction whose value is true and clears each whose value is false or not a
     * boolean; each key has its own try, so one failure does not stop the rest.
     */
    private JSONObject handleSetUserRestrictions(JSONObject userRestrictions) {
        JSONObject valueJSON = new JSONObject();
        try {
            valueJSON.put("status", "error");
            if (mDeviceOwner || mProfileOwner) {
                // Add or clear each requested user restriction
                Iterator<String> restrictionKey = userRestrictions.keys();
                JSONObject results = new JSONObject();
                while (restrictionKey.hasNext()) {
                    String currentRestriction = restrictionKey.next();
                    try {
                        if (userRestrictions.optBoolean(currentRestriction)) {
                            mDevicePolicyManager.addUserRestriction(mAdminComponent, currentRestriction);
                        } else {
                            mDevicePolicyManager.clearUserRestriction(mAdminComponent, currentRestriction);
                        }
                        results.put(currentRestriction, "ok");
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to set user restriction: " + currentRestriction, ex);
                        results.put(currentRestriction, "error:" + ex.getMessage());
                    }
                }
                // From P on, the restrictions now in force are read back and returned under
                // "restrictions", each value wrapped for JSON.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Return current user restrictions is API level 28+
                    Bundle userManagerBundle = mDevicePolicyManager.getUserRestrictions(mAdminComponent);
                    // Create a JSON object from the returned bundle
                    JSONObject restrictions = new JSONObject();
                    Set<String> keySet = userManagerBundle.keySet();
                    for (String key : keySet) {
                        restrictions.put(key, JSONObject.wrap(userManagerBundle.get(key)));
                    }
                    valueJSON.put("restrictions", restrictions);
                }

                valueJSON.put("status", "ok");
            } else {
                valueJSON.put("status", "unsupported");
            }
        } catch (Exception ex) {
            // The exception text is added as "message" next to the "error" status; a failure while
            // building that message is only logged.
            Log.e(TAG, "handleAddUserRestrictions", ex);
            try {
                valueJSON.put("message", ex.getMessage());
            } catch (Exception ex2) {
                Log.e(TAG, "handleAddUserRestrictions - construct error message", ex2);
            }
        }
        return valueJSON;
    }

    /**
     * Package configuration is delegated entirely to the PackageConfig helper, which builds its
     * own result object.
     */
    private JSONObject handlePackageConfig(JSONObject packageConfig) {
        return mPackageConfigUtil.updatePackageConfig(packageConfig);
    }

    /**
     * Delegates to DedicatedDevice; an exception returns null, which handleConfigure treats as "no
     * result".
     */
    private JSONObject handleLockTaskSettings(JSONObject lockTaskSettings) {
        try {
            DedicatedDevice dedicatedDevice = DedicatedDevice.getInstance(mContext);
            return dedicatedDevice.handleLockTaskSettings(lockTaskSettings);
        }
        catch (Exception e) {
            Log.e(TAG, "Eating exception in handleLockTaskSettings:", e);
            return null;
        }
    }

    /**
     * Builds a keyguard-disabled bitmask from the flags set to true. For example, widgets_all and
     * fingerprint give WIDGETS_ALL | FINGERPRINT. Keys that are missing or false leave their bit
     * clear, so an empty object re-enables every keyguard feature.
     */
    private JSONObject handleControlSmartLock(JSONObject smartLockFeatures) {
        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put("status", "error");
            int features = 0;
            if (smartLockFeatures.optBoolean(CONFIG_CONTROL_SMART_LOCK_WIDGETS_ALL)) {
                features = features | DevicePolicyManager.KEYGUARD_DISABLE_WIDGETS_ALL;
            }
            if (smartLockFeatures.optBoolean(CONFIG_CONTROL_SMART_LOCK_SECURE_CAMERA)) {
                features = features | DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;
            }
            if (smartLockFeatures.optBoolean(CONFIG_CONTROL_SMART_LOCK_SECURE_NOTIFICATIONS)) {
                features = features | DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
            }
            if (smartLockFeatures.optBoolean(CONFIG_CONTROL_SMART_LOCK_TRUST_AGENTS)) {
                features = features | DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
            }
            if (smartLockFeatures.optBoolean(CONFIG_CONTROL_SMART_LOCK_UNREDACTED_NOTIFICATIONS)) {
                features = features | DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
            }
            if (smartLockFeatures.optBoolean(CONFIG_CONTROL_SMART_LOCK_FINGERPRINT)) {
                features = features | DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
            }

            // Face and iris features are only available on API level 28+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (smartLockFeatures.optBoolean(CONFIG_CONTROL_SMART_LOCK_FACE)) {
                    features = features | DevicePolicyManager.KEYGUARD_DISABLE_FACE;
                }
                if (smartLockFeatures.optBoolean(CONFIG_CONTROL_SMART_LOCK_IRIS)) {
                    features = features | DevicePolicyManager.KEYGUARD_DISABLE_IRIS;
                }
            }

            // Applied to this admin's own policy and, for a profile owner on N or later, to the
            // parent profile too, so the device lock screen follows the same mask.
            mDevicePolicyManager.setKeyguardDisabledFeatures(mAdminComponent, features);
            if (mProfileOwner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DevicePolicyManager managedDpm = mDevicePolicyManager.getParentProfileInstance(mAdminComponent);
                managedDpm.setKeyguardDisabledFeatures(mAdminComponent, features);
            }
            resultObject.put("status", "ok");
        } catch (Exception ex) {
            Log.e(TAG, "handleControlSmartLock", ex);
        }
        return resultObject;
    }

    private PendingIntent getGooglePlayIntent() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        String appPackageName = mContext.getPackageName();
        Intent notificationIntent;
        // When Play services is available the store app is opened through a market link; otherwise
        // a web link to the store page is used.
        if (googleApiAvailability.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        } else {
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse the same pending
        // intent and only refresh its intent.
        return PendingIntent.getActivity(mContext, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /*
     * Ensures that Google Play services is available on the device.
     */
    private boolean ensureGooglePlayInstalled() {
        // Returns true only when Play services reports SUCCESS; any other status shows a notice
        // and returns false.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(mContext);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        // Resolvable errors get the system notification. Anything else shows a toast.
        if (googleApiAvailability.isUserResolvableError(status)) {
            // If Google Play services is present on the device but an error occurred
            // tell the user to enable or update the service
            googleApiAvailability.showErrorNotification(mContext, status);
        } else {
            // If Google Play services isn't available or some other error
            // occurred show a message indicating that the device doesn't
            // support Google Play services
            ShowGooglePlayRequiredToast();
        }
        return false;
    }

    private void notifyOfUpgrade(String headline, String message) {
        // Posts to the "drivestrike_channel_id" channel; tapping the notification opens the store
        // page and dismisses it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "drivestrike_channel_id")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(headline)
                .setContentText(message)
                .setCategory("reminder")
                .setAutoCancel(true);

        PendingIntent pendingIntent = getGooglePlayIntent();
        mBuilder.setContentIntent(pendingIntent);

        // Sets an ID for the notification
        int newMessageNotificationId = 1004433;
        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(newMessageNotificationId, mBuilder.build());
    }

    /**
     * Milliseconds in a day, 86,400,000; used for the upgrade notice throttle and the passcode
     * expiration conversion.
     */
    final private long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
    /**
     * Runs for every server message after the action dispatch, and shows an upgrade notice at most
     * once per day when the message carries shouldUpgrade.
     */
    private void handleShouldUpgrade(Map<String, String> serverMessageData) {
        // Don't send more than one a day
        String shouldUpgrade = serverMessageData.get("shouldUpgrade");
        final SharedPreferences prefs = getDSApp().getPrefs();
        // With no stored time the value is 0, so the first notice passes the day check
        // immediately.
        Date lastNotificationTime = new Date(prefs.getLong("lastNotificationTime", 0));
        Date currentTime = new Date();
        // if shouldUpgrade is present in the message, and sufficient time has elapsed
        if (shouldUpgrade != null && lastNotificationTime.getTime() + MILLIS_IN_DAY < currentTime.getTime()) {
            String headline, message;
            if ("recommended".equals(shouldUpgrade)) {
                headline = mContext.getString(R.string.notification_upgrade_recommended_title);
                message = mContext.getString(R.string.notification_upgrade_recommended_text);
            }
            else if ("required".equals(shouldUpgrade)) {
                headline = mContext.getString(R.string.notification_upgrade_required_title);
                message = mContext.getString(R.string.notification_upgrade_required_text);
            }
            else {
                // An unknown shouldUpgrade value returns before the time is stored, so a valid
                // value in the next message is not throttled.
                Log.e("CheckinService", "Invalid value for 'shouldUpgrade' " + shouldUpgrade);
                // Just log and ignore the message; nothing else to do
                return;
            }

            // Display the notification and mark the time that it was displayed
            notifyOfUpgrade(headline, message);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong("lastNotificationTime", currentTime.getTime());
            prefsEditor.apply();
        }
    }

    /**
     * Adds or removes the managed Play account according to subaction and replies with
     * playusercomplete through the shared callback once the asynchronous flow ends.
     */
    private void handleManagePlayUser(Map<String, String> serverMessageData) {
        final String subaction = serverMessageData.get("subaction");

        final SharedPreferences prefs = getDSApp().getPrefs();

        // Construct message to send back to server
        final Map<String, String> resultMessageData = new HashMap<>();
        resultMessageData.put("action", "playusercomplete");
        resultMessageData.put("msgID", serverMessageData.get("msgID"));      // echo server data
        resultMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));

        // Common callback for successful completion or error
        final SimpleObjectCallback callback = new SimpleObjectCallback() {
            @Override
            public void onSuccess(Object obj) {
                JSONObject resultObject = new JSONObject();
                try {
                    resultObject.put("status", "ok");
                    resultObject.put("result", obj);
                } catch (Exception ex) {
                    Log.e(TAG, "JSON Exception", ex);
                }
                resultMessageData.put("result", resultObject.toString());
                SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY, null));
            }
            @Override
             public void onError(String errorMessage) {
                Log.e(TAG, "Failed handleManagePlayUser: " + errorMessage);

                JSONObject errorObject = new JSONObject();
                try {
                    errorObject.put("status", "error");
                    errorObject.put("error", errorMessage);
                } catch (Exception ex) {
                    Log.e(TAG, "JSON Exception", ex);
                }
                resultMessageData.put("result", errorObject.toString());

                SendMessage(resultMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY, null));
            }
        };

        // Without device or profile ownership the reply is a success carrying "unsupported" rather
        // than an error.
        if (mDeviceOwner || mProfileOwner) {
            // Managed Play only makes sense when we have a managed profile
            if ("add".equals(subaction)) {
                // See if it's already added
                if (prefs.getString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, MANAGED_PLAY_FAILED).equals(MANAGED_PLAY_ADDED)) {
                    callback.onSuccess(MANAGED_PLAY_ADDED);
                    return;
                }
                addUserPlayAccount(callback);
                return;
            }

            if ("remove".equals(subaction)) {
                removeUserPlayAccount(callback);
                return;
            }
            // Any subaction other than add or remove is reported as an error.
            callback.onError("Invalid subaction");
        } else {
            callback.onSuccess(MANAGED_PLAY_UNSUPPORTED);
        }


    }
    /**
     * Removes every work account through the support library and resets the stored state to
     * "notset" on success; on failure the state is left as it was.
     */
    private void removeUserPlayAccount(final SimpleObjectCallback callback) {
        final SharedPreferences prefs = getDSApp().getPrefs();
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(mContext, mAdminComponent);
        androidForWorkAccountSupport.removeAllAndroidForWorkAccounts(new WorkAccountsRemovedCallback() {
            @Override
            public void onSuccess() {
                prefsEditor.putString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, MANAGED_PLAY_NOT_SET);
                prefsEditor.apply();

                callback.onSuccess(null);
            }

            @Override
            public void onFailure(Error error) {
                Log.e(TAG, "Failed addAndroidForWorkAccount. Error: " + error.name());
                callback.onError(error.name());
            }
        });
    }

    /**
     * Asks the server for a Play token with its own completion handler, so the answer goes to the
     * callback below and not to this service's action dispatch.
     */
    private void addUserPlayAccount(final SimpleObjectCallback callback) {

        Map<String, String> serverMessageData = new HashMap<>();
        final SharedPreferences prefs = getDSApp().getPrefs();

        serverMessageData.put("action", "requestPlayToken");
        serverMessageData.put("deviceID", prefs.getString(PrefStrings.PREFS_DEVICE_ID, ""));
        serverMessageData.put("version", BuildConfig.VERSION_NAME);

        // The state is "adding" while the token request is in flight; addAndroidForWorkToken later
        // sets it to "added" or "failed".
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, MANAGED_PLAY_ADDING);
        prefsEditor.apply();

        Comms.getInstance(mContext).SendMessage(serverMessageData, prefs.getString(PrefStrings.PREFS_MSG_KEY,null), new Comms.CompletionHandler() {
            @Override
            public void onSuccess(Map<String, String> messageData) {
                String token = messageData.get("token");
                // An empty token leads to removal of existing work accounts instead of an add, and
                // the callback then reports that result.
                if (TextUtils.isEmpty(token)) {
                    removeUserPlayAccount(callback);
                    return;
                }
                addAndroidForWorkToken(token, callback);
            }

            @Override
            public void onError(int status, String message) {
                Log.e(TAG, "Failed addAndroidForWorkAccount. Error: " + message);
                callback.onError(message);
            }
        });
    }

    /**
     * Removes every account the account manager returns and waits up to 30 seconds for all
     * removals to report. The latch is sized to the account count, so with no accounts the wait
     * returns at once.
     */
    private void removeExistingAccounts()
    {
        try {
            AccountManager accountManager = AccountManager.get(mContext);

            Account[] allAccounts = accountManager.getAccounts();
            // The callbacks come on a thread of their own, since this may run on the main thread.
            HandlerThread callbackThread = new HandlerThread("removeExistingAccounts");
            callbackThread.start();
            Handler callbackHandler = new Handler(callbackThread.getLooper());
            final CountDownLatch countDownLatch = new CountDownLatch(allAccounts.length);
            for (Account account : allAccounts) {
                try {
                    accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            // The count-down comes before getResult, so a removal that throws
                            // still releases its share of the latch.
                            countDownLatch.countDown();
                            try {
                                if (!future.getResult()) {
                                    Log.e(TAG, "removeExistingAccounts: failed to remove account");
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "removeExistingAccounts interrupted remove account", ex);
                            }
                        }
                    }, callbackHandler);
                } catch (Exception ex) {
                    Log.e(TAG, "removeExistingAccounts: ", ex);
                    // A removal that throws synchronously counts down itself, since its callback
                    // will not run.
                    countDownLatch.countDown();
                }
            }
            countDownLatch.await(30, TimeUnit.SECONDS);
            // The callback thread is stopped after the wait; a removal still pending after the
            // timeout loses its callback.
            callbackThread.quitSafely();
        }
        catch (InterruptedException ex) {
            Log.e(TAG, "removeExistingAccounts interrupted latch", ex);
        }
    }
    /**
     * Clears existing accounts, prepares the work environment, then adds the work account with the
     * server's token; each failure sets the state to "failed" and reports the error name.
     */
    private void addAndroidForWorkToken(final String token, final SimpleObjectCallback callback) {
        final SharedPreferences prefs = getDSApp().getPrefs();
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        // Blocks for up to 30 seconds until the old accounts are gone before the new account is
        // added.
        removeExistingAccounts();

        final AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(mContext, mAdminComponent);
        androidForWorkAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                // The account is added only after ensureWorkingEnvironment succeeds.
                androidForWorkAccountSupport.addAndroidForWorkAccount(token, new WorkAccountAddedCallback() {
                    @Override
                    public void onAccountReady(Account account, String authTokenType) {
                        Log.i(TAG, "Succeeded addAndroidForWorkAccount.");

                        prefsEditor.putString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, MANAGED_PLAY_ADDED);
                        prefsEditor.apply();

                        callback.onSuccess(MANAGED_PLAY_ADDED);
                    }

                    @Override
                    public void onFailure(Error error) {
                        Log.e(TAG, "Failed addAndroidForWorkAccount. Error: " + error.name());

                        prefsEditor.putString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, MANAGED_PLAY_FAILED);
                        prefsEditor.apply();

                        callback.onError(error.name());
                    }
                });
            }

            @Override
            public void onFailure(Error error) {
                Log.e(TAG, "Failed ensureWorkingEnvironment. Error: " + error.name());

                prefsEditor.putString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, MANAGED_PLAY_FAILED);
                prefsEditor.apply();

                callback.onError(error.name());
            }
        });
    }

    /*
     *    Server Callback method interface implementations
     */

    @Override
    public void onSuccess(Map<String, String> serverMessageData) {
        // Examine what the server submitted to us and take an action
        String action = serverMessageData.get("action");
        // Actions are compared in lower case, so "LOCK" and "lock" choose the same handler.
        if (action != null) {
            action = action.toLowerCase();
            // Each handler below sends a reply through Comms; the latch is released later, when
            // the server's answer to that reply ends the exchange or errors.
            if (action.equals("authorize")) {
                handleAuthorize(serverMessageData);
            } else if (action.equals("lock")) {
                handleLockDevice(serverMessageData);
            } else if (action.equals("reboot")) {
                handleRebootDevice(serverMessageData);
            } else if (action.equals("wipe")) {
                handleWipeDevice(serverMessageData);
            } else if (action.equals("locate")) {
                handleLocate(serverMessageData);
            } else if (action.equals("info")) {
                handleInfo(serverMessageData);
            } else if (action.equals("pingtime")) {
                handlePingInterval(serverMessageData);
            } else if (action.equals("config")) {
                handleConfigure(serverMessageData);
            } else if (action.equals("playuser")) {
                handleManagePlayUser(serverMessageData);
            } else if(action.equals("upgrade")){
                // No reply is sent for this action, so the latch is counted down here.
                Log.i("CheckinService", "Received upgrade command, but android can't do it");
                // Upgrade is not supported on this platform; nothing is sent back, so the exchange
                // ends here.
                mCountDownLatch.countDown();
            }
            else {
                Log.e(TAG, "Unhandled action from server: " + serverMessageData.toString());
                // An unknown action gets no reply, so the exchange ends here.
                mCountDownLatch.countDown();
            }
        }
        else {
            // No action specified. Just print a message
            Log.v(TAG, "Ignored message from server (no action param): " + serverMessageData.toString());
            // A server message without an action ends the exchange; this is how the server's
            // answer to a command reply normally releases the ping wait.
            mCountDownLatch.countDown();
        }
        // Checked for every message, including those that dispatched a command above.
        handleShouldUpgrade(serverMessageData);

    }

    /**
     * Any transport or server error ends the exchange, so executePingServer returns true instead
     * of waiting out the five minutes.
     */
    @Override
    public void onError(int httpStatusCode, String message) {
        // Error could be network related or an invalid device id. See httpStatusCode
        // and message.

        Log.e(TAG, "Error sending msg to server (" + httpStatusCode + "): " + message);

        // Countdown latch waiting for all commands to get responses
        mCountDownLatch.countDown();
    }

    /**
     * MessagingService starts this service with "handleNotification" for a push: check in now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A push start only schedules a one-time check-in job; the ping itself runs in that job,
        // not in this service.
        if (intent != null && "handleNotification".equals(intent.getAction())) {
            PeriodicJobService.scheduleSingleCheckin(this);
        }
        // The service stops after each start request, and START_NOT_STICKY keeps the system from
        // restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is used only through start requests and getInstance.
        return null;
    }
}
