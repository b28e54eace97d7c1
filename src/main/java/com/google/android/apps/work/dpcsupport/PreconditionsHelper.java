/*
 * Checks the DPC's own manifest, read through PackageManager, for required permissions and an
 * exported service, and fixes what it can. Declared dangerous permissions are granted to the app
 * itself through DevicePolicyManager when it runs on Android M or later as device or profile
 * owner, and a declared but disabled service is enabled. Both checks return false when the app's
 * own package info cannot be read.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Ensures DPC satisfies the requirements posed by work environment.
 */
class PreconditionsHelper {

  private final ComponentName admin;
  private final Context context;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;

  PreconditionsHelper(Context context, ComponentName admin,
      DevicePolicyManagerHelper devicePolicyManagerHelper) {
    this.admin = admin;
    this.context = context;
    this.devicePolicyManagerHelper = devicePolicyManagerHelper;
  }

  /**
   * Ensures the passed in permissions have been declared in the DPC manifest. If they're protected
   * with the dangerous protection level and the DPC is the device or profile owner, that permission
   * will be granted silently.
   *
   * @return {@code true} if all permissions exist, {@code false} otherwise.
   */
  boolean ensureHasPermissions(String[] permissions) {
    PackageInfo pi = getPackageInfo(PackageManager.GET_PERMISSIONS);
    if (pi == null) {
      return false;
    }
    // requestedPermissions lists the permissions declared in the manifest, whether or not they are
    // granted.
    List<String> granted = Arrays.asList(pi.requestedPermissions);
    // Stops at the first missing permission, so permissions earlier in the array may already have
    // been granted; an empty array returns true.
    for (String perm : permissions) {
      if (!granted.contains(perm)) {
        Log.e("dpcsupport", "Missing required permission from manifest: " + perm);
        return false;
      }

      maybeGrantDangerousPermission(perm);
    }
    return true;
  }

  /**
   * Ensures the passed in service has been declared in the DPC manifest with proper exported
   * settings and that it's enabled.
   *
   * @return {@code true} if service requirements are met, {@code false} otherwise.
   */
  boolean ensureHasService(String serviceToStart) {
    PackageInfo pi = getPackageInfo(PackageManager.GET_SERVICES);
    if (pi == null) {
      return false;
    }

    ServiceInfo[] services = pi.services;
    if (services == null) {
      return false;
    }

    for (ServiceInfo service : services) {
      // Compares against the class name as stored in ServiceInfo.name, so the argument must use
      // that same form.
      if (service.name.equals(serviceToStart)) {
        if (!service.exported) {
          Log.e("dpcsupport", String.format("Service %s not exported.", service.name));
          return false;
        }

        ensureServiceEnabled(service);
        // Returns true once enabling is requested; the enabled state is not read again.
        return true;
      }
    }

    // No service with that name is declared in the manifest.
    return false;
  }

  private void maybeGrantDangerousPermission(String permission) {
    // Runtime permission grant states exist from Android M (API 23) on; below that nothing is
    // granted here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (devicePolicyManagerHelper.isDeviceOrProfileOwner()
          && isPermissionDangerous(permission)
          && !hasPermissionGranted(admin, context.getPackageName(), permission)) {
        DevicePolicyManager devicePolicyManager =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.setPermissionGrantState(admin, context.getPackageName(),
            permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
      }
    }
  }

  private boolean hasPermissionGranted(ComponentName admin, String packageName,
      String permission) {
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    return devicePolicyManager.getPermissionGrantState(admin, packageName, permission)
        == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
  }

  private boolean isPermissionDangerous(String permission) {
    PermissionInfo pi;
    try {
      pi = context.getPackageManager().getPermissionInfo(permission, 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("dpcsupport", "Failed to look up permission.", e);
      // An unknown permission is treated as not dangerous, so it is never granted.
      return false;
    }
    // The mask strips flag bits, so a dangerous permission that also carries extra flags still
    // equals PROTECTION_DANGEROUS.
    return pi != null && (pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
        == PermissionInfo.PROTECTION_DANGEROUS;
  }

  private PackageInfo getPackageInfo(int flags) {
    PackageInfo pi;
    try {
      pi = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("dpcsupport", "Could not find own package.", e);
      return null;
    }
    return pi;
  }

  private void ensureServiceEnabled(ServiceInfo serviceInfo) {
    if (serviceInfo.enabled) {
      return;
    }
    Log.i("dpcsupport", String.format("Enabling service %s.", serviceInfo.name));
    // DONT_KILL_APP keeps the running process alive while the component state changes.
    context.getPackageManager().setComponentEnabledSetting(
        new ComponentName(context, serviceInfo.name),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
  }
}
