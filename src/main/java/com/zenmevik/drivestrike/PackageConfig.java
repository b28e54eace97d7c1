/*
 * Stores a JSON map of per-package settings in the app's preferences and applies it through
 * DevicePolicyManager, blocking or allowing uninstall and setting runtime permission grant states
 * group by group. updatePackageConfig saves the map and then runs performAllPackagesConfig over
 * every key. onPackageInstalled and handlePackagesChanged read the saved map again, so packages
 * that appear later get the same treatment. Keys may carry an "app:" prefix, which is stripped
 * before any platform call.
 */
package com.zenmevik.drivestrike;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageConfig {
    private static final String TAG = "DS:PackageConfig";

    private Context mContext;
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mAdminComponent;
    private boolean mDeviceOwner;
    private boolean mProfileOwner;
    private PackageManager mPackageManager;
    /**
     * Shared by all instances and starting at zero, so the first handlePackagesChanged call asks
     * for every change the platform still reports; after that it holds the last sequence number
     * seen.
     */
    private static int mSequenceNumber;

    /**
     * Ownership is read only once, here, so an instance created before the app became device or
     * profile owner keeps reporting "unsupported".
     */
    PackageConfig(Context context) {
        mContext = context;
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        mProfileOwner = mDevicePolicyManager.isProfileOwnerApp(mContext.getPackageName());
        mDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(mContext.getPackageName());
        mAdminComponent = DriveStrikeAdminReceiver.getComponentName(mContext);
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Replaces any earlier map rather than merging with it, and saves it even when the app is not
     * an owner, since that check happens inside performAllPackagesConfig; the return value is that
     * method's status report.
     */
    JSONObject updatePackageConfig(JSONObject packageConfig) {

        // Save so that packages installed later can be configured too.
        SharedPreferences.Editor editor = getApplication().getPrefs().edit();
        editor.putString(PrefStrings.PREF_PACKAGE_CONFIG, packageConfig.toString());
        editor.apply();

        // Evaluate these package configurations right away.
        return performAllPackagesConfig(packageConfig);
    }

    /**
     * Applies the stored config for a single package, looked up under its "app:"-prefixed key or
     * its plain name; exceptions are logged and never propagate to the caller.
     */
    void onPackageInstalled(String packageId) {
        try {
            if (mDeviceOwner || mProfileOwner) {
                String strPackageConfig = getApplication().getPrefs().
                        getString(PrefStrings.PREF_PACKAGE_CONFIG, "{}");
                JSONObject packageConfig = new JSONObject(strPackageConfig);
                // The prefixed key wins: with both "app:com.example" and "com.example" saved, only
                // the first entry is applied.
                JSONObject pkgCfg = packageConfig
                        .optJSONObject(prefixPackageName(packageId));
                if (pkgCfg == null) {
                    pkgCfg = packageConfig.optJSONObject(packageId);
                }
                if (pkgCfg != null) {
                    performPackageConfig(packageId, pkgCfg);
                    Log.i(TAG, "Configured newly installed package: " + packageId);
                } else {
                    Log.i(TAG, "Package installed, but no config found for package: " + packageId);
                }
            } else {
                Log.i(TAG, "Package installed, but not device admin:" + packageId);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception in onPackageInstalled", ex);
        }
    }

    //
    // Utility
    //
    private String cleanupPackageName(String packageName) {
        // Anchored, so only a leading prefix is removed: "app:com.example" becomes "com.example",
        // and a name without the prefix comes back unchanged.
        return packageName.replaceFirst("^app:", "");
    }

    private String prefixPackageName(String packageName) {
        if (packageName.startsWith("app:")) {
            return packageName;
        }
        return "app:" + packageName;
    }

    private DriveStrikeApp getApplication() {
        return (DriveStrikeApp) mContext.getApplicationContext();
    }

    /**
     * Returns the members of the group that also appear in permissions, in the order the platform
     * lists the group; a known group that shares no member with the list yields an empty list.
     */
    private List<String> getRuntimePermissionsByGroup(List<String> permissions, String permissionGroup) {

        List<String> filteredPermissions = new ArrayList<>();

        try {
            // List of all permissions from permissionGroup that are present in `permissions`.
            List<PermissionInfo> runtimePermissionInfos = mPackageManager.queryPermissionsByGroup(permissionGroup, 0);
            for (PermissionInfo permissionInfo : runtimePermissionInfos) {
                if (permissions.contains(permissionInfo.name)) {
                    filteredPermissions.add(permissionInfo.name);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.i(TAG, "PermissionGroup not found:" + permissionGroup);
            // Unknown group: treat the id itself as a single permission name.
            filteredPermissions.add(permissionGroup);
        }
        return filteredPermissions;
    }

    private JSONObject handleSetWorkAppRuntimePermissions(String packageId, JSONArray params) {
        JSONObject result = new JSONObject();
        try {
            result.put(packageId, "error"); // Default for early return.
            // setPermissionGrantState exists only from API 23 and needs an owner, so if either
            // condition is missing the package is reported "unsupported" and no calls are made.
            if (!(mDeviceOwner || mProfileOwner) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
                result.put(packageId, "unsupported");
            } else {
                JSONArray permissionResultArray = new JSONArray();
                List<String> runtimePermissions = getRuntimePermissions(packageId);
                // Empty when the package is not installed or requests no dangerous permission, and
                // nothing is granted then.
                if (runtimePermissions.size() == 0) {
                    result.put(packageId, "App has no runtime permissions or is not installed");
                } else {
                    // Each entry needs a name and an integer grant state. A missing key throws,
                    // the catch only logs, and the package stays "error" even though grants from
                    // earlier entries were already applied.
                    for (int x = 0; x < params.length(); x++) {
                        JSONObject permissionGroupConfig = params.getJSONObject(x);
                        String permissionGroupName = permissionGroupConfig.getString(CheckinService.CONFIG_WORK_APP_PERMISSIONS_PERMISSION);
                        int grantState = permissionGroupConfig.getInt(CheckinService.CONFIG_WORK_APP_PERMISSIONS_GRANT_STATE);
                        boolean result_success = true;
                        for (String permission :
                                getRuntimePermissionsByGroup(runtimePermissions, permissionGroupName)) {
                            // One refused permission marks the whole group as failed, but the rest
                            // of the group is still attempted.
                            if (!mDevicePolicyManager.setPermissionGrantState(mAdminComponent,
                                    packageId, permission, grantState)) {
                                result_success = false;
                            }
                        }

                        JSONObject permissionResult = new JSONObject();
                        permissionResult.put(permissionGroupName, (result_success) ? "succeeded" : "failed");
                        permissionResultArray.put(permissionResult);
                    }
                    result.put(packageId, permissionResultArray);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleSetWorkAppRuntimePermissions: ", ex);
        }

        return result;
    }

    /**
     * optBoolean turns a missing flag into false, so a config without it clears any existing
     * uninstall block. The permission report is added only when an array is given, and exceptions
     * go back to the caller.
     */
    private JSONObject performPackageConfig(String packageId, JSONObject config) throws Exception {
        JSONObject result = new JSONObject();

        boolean uninstallBlocked = config.optBoolean(CheckinService.CONFIG_UNINSTALL_BLOCKED);

        mDevicePolicyManager.setUninstallBlocked(mAdminComponent, packageId, uninstallBlocked);
        result.put(CheckinService.CONFIG_UNINSTALL_BLOCKED, uninstallBlocked);

        JSONArray params = config.optJSONArray(CheckinService.CONFIG_WORK_APP_PERMISSIONS_ARRAY);

        if (params != null) {
            result.put(CheckinService.CONFIG_WORK_APP_PERMISSIONS_ARRAY, handleSetWorkAppRuntimePermissions(packageId, params));
        }

        return result;
    }

    /**
     * Reports "unsupported" when the app is not an owner. Otherwise it reports "ok" with a
     * "result" object holding one entry per key; a failing package gets "error:" plus the
     * exception message, and the loop continues.
     */
    public JSONObject performAllPackagesConfig(JSONObject config) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "error"); // Default for early return.
            if (!(mDeviceOwner || mProfileOwner)) {
                result.put("status", "unsupported");
            } else {
                Iterator<String> packageIterator = config.keys();
                JSONObject results = new JSONObject();
                while (packageIterator.hasNext()) {
                    String packageName = packageIterator.next();
                    try {
                        // optJSONObject gives null for a value that is not an object, and
                        // performPackageConfig then throws, so such a key ends up as an error
                        // entry.
                        JSONObject pkgCfg = config.optJSONObject(packageName);
                        // The platform gets the bare package name, but the report keeps the key
                        // exactly as given, prefix included.
                        JSONObject pkgCfgResult = performPackageConfig(cleanupPackageName(packageName), pkgCfg);
                        results.put(packageName, pkgCfgResult);
                    } catch (Exception ex) {
                        Log.e(TAG, "Package Config failed for: " + packageName, ex);
                        results.put(packageName, "error:" + ex.getMessage());
                    }
                }
                result.put("result", results);
                result.put("status", "ok");
            }
        } catch (Exception ex) {
            Log.e(TAG, "handlePackageConfig", ex);
            try {
                result.put("message", ex.getMessage());
            } catch (Exception nestedEx) {
                Log.e(TAG, "handlePackageConfig - construct error message", nestedEx);
            }
        }
        return result;
    }

    /**
     * Tries to grant every dangerous permission the package requests, without checking the
     * ownership flags. Below API 23 nothing is attempted and each permission is logged as a
     * failure. A grant call that throws ends the loop early.
     */
    public void autoGrantRuntimePermissions(String packageName) {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (dpm == null) {
            return;
        }

        try {
            for (String permission : getRuntimePermissions(packageName)) {
                boolean success = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    success = dpm.setPermissionGrantState(mAdminComponent, packageName,
                            permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                }

                if (!success) {
                    Log.e(TAG, "Failed to auto grant permission to self: " + permission);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed call to autoGrantRuntimePermissions", ex);
        }
    }

    /**
     * Returns the requested permissions whose protection level is dangerous; a package that is not
     * installed, or requests nothing, gives an empty list.
     */
    private List<String> getRuntimePermissions(String packageName) {
        List<String> requestedRuntimePermissions = new ArrayList<String>();
        PackageInfo info = null;
        try {
            info = mPackageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "getRuntimePermissions package not installed: " + packageName);
            return requestedRuntimePermissions;
        }
        if (info != null && info.requestedPermissions != null) {

            for (String rp : info.requestedPermissions) {
                if (isRuntimePermission(rp)) {
                    requestedRuntimePermissions.add(rp);
                }
            }
        }
        return requestedRuntimePermissions;
    }

    private boolean isRuntimePermission(String permission) {
        try {
            PermissionInfo pinfo = mPackageManager.getPermissionInfo(permission, 0);
            if (pinfo != null) {
                // protectionLevel combines the base level with flag bits, so the mask keeps a
                // dangerous permission that also carries flags from being missed.
                if ((pinfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Could not retrieve info about the permission: " + permission);
        }
        return false;
    }

    /**
     * Only on API 26 and up: re-applies the saved config to each package changed since the stored
     * sequence number that is still installed; removed packages throw NameNotFoundException and
     * are skipped.
     */
    public void handlePackagesChanged() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PackageManager pm = mContext.getPackageManager();
                ChangedPackages cpk = pm.getChangedPackages(mSequenceNumber);
                // getChangedPackages returns null when nothing changed since that number, and the
                // stored number then stays as it is.
                if (cpk != null) {
                    for (String packageName : cpk.getPackageNames()) {
                        try {
                            PackageInfo info = pm.getPackageInfo(packageName, 0);
                            if (info != null) {
                                onPackageInstalled(packageName);
                            }
                        } catch (PackageManager.NameNotFoundException ex) {
                        }
                    }
                    // Advanced only after the whole batch, so an exception that escapes earlier
                    // leaves the same changes to be fetched again.
                    mSequenceNumber = cpk.getSequenceNumber();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception in handlePackagesChanged", ex);
            }
        }
    }
}
