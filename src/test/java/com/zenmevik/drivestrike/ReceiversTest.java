/*
 * Exercises the app's broadcast receivers and its messaging service under Robolectric. Most cases
 * call onReceive directly with a built intent, then ask WorkManager whether the expected unique
 * work is present and not cancelled: ds-auto-register, ds-dedicated-device, ds-periodic or
 * ds-single. Cases that need a registered device first call registered(), which cancels the
 * ds-periodic work that registration queues, so a later true from scheduled shows the receiver
 * queued it again. The other cases check state the receivers set through the package manager or
 * the device policy manager: the app disabled, uninstall blocked, an activity launched,
 * permissions granted.
 */
package com.zenmevik.drivestrike;

import static android.app.admin.DevicePolicyManager.*;
import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Two packages are installed in the package test, and only KIOSK is stored as the
     * dedicated-device selection and has an entry in packageConfig.
     */
    private static final String KIOSK = "com.example.kiosk";
    private static final String OTHER = "com.example.other";
    private DriveStrikeApp app;
    private DevicePolicyManager dm;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = app();
        dm = app.getSystemService(DevicePolicyManager.class);
        admin = DriveStrikeAdminReceiver.getComponentName(app);
    }

    @After
    public void tearDown() {
        end();
    }

    /**
     * Builds the managed restrictions bundle. force becomes forceRegistration, which decides
     * whether a restrictions change queues auto-registration.
     */
    private static Bundle config(boolean force) {
        Bundle config = new Bundle();
        config.putString("registrationKey", REGISTRATION_KEY);
        config.putBoolean("forceRegistration", force);
        return config;
    }

    /** True when unique work of that name is enqueued, running or done (not cancelled). */
    private boolean scheduled(String name) throws Exception {
        // getWorkInfosForUniqueWork returns a future, and get() blocks until WorkManager answers.
        // Any entry that is not cancelled counts, so succeeded work also gives true, while an
        // empty list gives false.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
            if (info.getState() != WorkInfo.State.CANCELLED) {
                return true;
            }
        }
        return false;
    }

    /** Registers, then cancels the periodic check-in registration itself scheduled. */
    private void registered() throws Exception {
        register(app);
        // getResult().get() waits until the cancellation has been applied, so the assertion below
        // sees its effect rather than the earlier state.
        WorkManager.getInstance(app).cancelUniqueWork("ds-periodic").getResult().get();
        assertFalse(scheduled("ds-periodic"));
    }

    @Test
    public void bootSchedulesRegistrationDedicatedDeviceAndCheckinOnlyWhenRegistered() throws Exception {
        // Before registration, a boot queues auto-registration and the dedicated-device job but no
        // check-in.
        new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(scheduled("ds-auto-register"));
        assertTrue(scheduled("ds-dedicated-device"));
        assertFalse(scheduled("ds-periodic"));

        registered();
        // The same boot broadcast, now with a registered device, also queues the periodic
        // check-in.
        new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(scheduled("ds-periodic"));
    }

    @Test
    public void profileProvisionedDisablesTheApp() {
        // The receiver disables the whole application package, which shows in the package
        // manager's application enabled setting.
        new DSBroadcastReceiver().onReceive(app, new Intent(ACTION_MANAGED_PROFILE_PROVISIONED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting(app.getPackageName()));
    }

    @Test
    public void packageAddedGetsStoredConfigAndOnlyTheSelectedOneIsLaunched() throws Exception {
        // Setting uninstall-blocked through DevicePolicyManager is an owner-only call, so the app
        // is made device owner first.
        makeDeviceOwner(app);
        install(app, KIOSK);
        install(app, OTHER);
        // Only KIOSK has a packageConfig entry, keyed "app:" plus the package name, and it is also
        // the selected dedicated-device package.
        app.getPrefs().edit().putString("packageConfig", "{'app:" + KIOSK + "':{uninstallBlocked:true}}")
                .putBoolean("dedicatedDeviceEnabled", true).putString("dedicatedDeviceSelectedPackage", KIOSK).commit();

        // OTHER has no stored config and is not the selection, so nothing is launched and its
        // uninstall stays allowed.
        packageAdded(OTHER);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(dm.isUninstallBlocked(admin, OTHER));

        // Adding KIOSK applies its stored uninstallBlocked policy. Because it is the selection, it
        // is also launched.
        packageAdded(KIOSK);
        assertTrue(dm.isUninstallBlocked(admin, KIOSK));
        assertEquals(KIOSK, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    private void packageAdded(String pkg) {
        new DSBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    @Test
    public void restrictionsChangedSchedulesAutoRegisterOnlyWhenForced() throws Exception {
        // With forceRegistration false, the restrictions change is received but no
        // auto-registration is queued.
        restrictions(config(false));
        new DSBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        assertFalse(scheduled("ds-auto-register"));

        restrictions(config(true));
        new DSBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        assertTrue(scheduled("ds-auto-register"));
    }

    @Test
    public void appReceivesRestrictionsChangedAtRunTime() throws Exception {
        restrictions(config(true));
        // Unlike the test above, this goes through sendBroadcast rather than a direct onReceive,
        // so it shows that a receiver in the running app picks up the broadcast. Idling the main
        // looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scheduled("ds-auto-register"));
    }

    @Test
    public void userPresentSchedulesDedicatedDevice() throws Exception {
        new DSBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(scheduled("ds-dedicated-device"));
    }

    @Test
    public void packageReplacedSchedulesCheckin() throws Exception {
        registered();
        new DSBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(scheduled("ds-periodic"));
    }

    @Test
    public void pushSchedulesCheckin() throws Exception {
        registered();
        new PushReceiver().onReceive(app, new Intent("pushy.me"));
        assertTrue(scheduled("ds-periodic"));
    }

    @Test
    public void firebaseMessageStartsCheckinServiceWhichQueuesACheckin() throws Exception {
        // The service is built and created so that it has a context before onMessageReceived is
        // called.
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage.Builder("to").addData("k", "v").build());
        // The messaging service does not check in itself. It starts CheckinService with the action
        // handleNotification.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("handleNotification", started.getAction());
        assertEquals(CheckinService.class.getName(), started.getComponent().getClassName());

        assertFalse(scheduled("ds-single"));
        // startCommand runs onStartCommand with flags 0 and start id 1 on the intent that was
        // started. That is what queues the one-off ds-single work.
        Robolectric.buildService(CheckinService.class, started).create().startCommand(0, 1);
        assertTrue(scheduled("ds-single"));
    }

    @Test
    public void profileProvisioningCompleteGrantsOwnRuntimePermissions() {
        // Robolectric knows few platform permissions; these are defined as on a device.
        define(permission.ACCESS_FINE_LOCATION, PermissionInfo.PROTECTION_DANGEROUS);
        define(permission.READ_PHONE_STATE, PermissionInfo.PROTECTION_DANGEROUS);
        define(permission.INTERNET, PermissionInfo.PROTECTION_NORMAL);
        // Setting the admin active and then making it profile owner gives the app the role that
        // permission grant calls need.
        dpm(app).setActiveAdmin(admin);
        dpm(app).setProfileOwner(admin);
        new DriveStrikeAdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));
        String pkg = app.getPackageName();
        assertEquals(PERMISSION_GRANT_STATE_GRANTED, dm.getPermissionGrantState(admin, pkg, permission.ACCESS_FINE_LOCATION));
        assertEquals(PERMISSION_GRANT_STATE_GRANTED, dm.getPermissionGrantState(admin, pkg, permission.READ_PHONE_STATE));
        // A normal (install-time) permission is not a runtime one and is left alone.
        assertEquals(PERMISSION_GRANT_STATE_DEFAULT, dm.getPermissionGrantState(admin, pkg, permission.INTERNET));
    }

    /**
     * Adds a permission definition with the given protection level to Robolectric's package
     * manager, so the grant logic can tell runtime permissions from normal ones.
     */
    private void define(String name, int protectionLevel) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.protectionLevel = protectionLevel;
        shadowOf(app.getPackageManager()).addPermissionInfo(info);
    }
}
