/*
 * Robolectric tests of the check-in. Each test gets its app in setUp, ends with the shared
 * teardown and registers the device. It then checks what the server received, or what the device
 * policy, the notifications and the toasts show afterwards.
 */
package com.zenmevik.drivestrike;

import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The check-in worker: the signed ping and the periodic tasks that run beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
    private DriveStrikeApp app;

    @Before
    public void setUp() {
        app = app();
    }

    @After
    public void tearDown() {
        end();
    }

    @Test
    public void pingCarriesTheDeviceStateAndTheLastFix() throws Exception {
        // register returns the device ID that the ping must carry.
        String deviceID = register(app);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(1000);
        // A cached GPS fix is set before the check-in so that the ping has a last known location
        // to report.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Map<String, String> ping = checkinUntil(app, "ping");
        assertEquals(deviceID, ping.get("deviceID"));
        assertEquals("2.0.80", ping.get("version"));
        assertEquals("notset", ping.get("managedPlayEnabled"));
        // location is JSON text that holds the fix both at top level and under deviceFix.
        JSONObject location = new JSONObject(ping.get("location"));
        assertEquals(51.5, location.getDouble("latitude"), 1e-9);
        assertEquals(-0.12, location.getJSONObject("deviceFix").getDouble("longitude"), 1e-9);
        // The stored last-fix time shows that the check-in recorded the fix it used.
        assertTrue(app.getPrefs().getLong(PrefStrings.PREFS_LAST_LOCATION_FIX, 0) > 0);
    }

    @Test
    public void periodicTasksRunBesideThePing() {
        makeDeviceOwner(app);
        dpm(app).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        // A package installed since the last check-in, with a stored configuration.
        install(app, "com.example.tool");
        // Marking the package as changed is what makes it count as new since the last check-in;
        // its stored configuration asks for uninstall blocking.
        shadowOf(app.getPackageManager()).addChangedPackage(0, "com.example.tool");
        app.getPrefs().edit().putString(PrefStrings.PREF_PACKAGE_CONFIG,
                "{\"app:com.example.tool\":{\"uninstallBlocked\":true}}").commit();
        // No check-in is started explicitly here; the assertions below show that registering alone
        // leads to the periodic tasks running.
        register(app);

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertTrue(dpm.isUninstallBlocked(DriveStrikeAdminReceiver.getComponentName(app), "com.example.tool"));
        // Encryption was reported inactive above, so the task is expected to request it.
        assertTrue(((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .getStorageEncryption(DriveStrikeAdminReceiver.getComponentName(app)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the fixed id the code under test posts it with; its
        // title asks for a new password.
        assertEquals(app.getString(R.string.resetpassword_new_password_required_title),
                shadowOf(shadowOf(nm).getNotification(113425546)).getContentTitle());
    }

    @Test
    @Config(shadows = ShadowUnsupportedPlayServices.class)
    public void unsupportedPlayServicesAreToldFromTheMainThreadAndTheTasksGoOn() {
        makeDeviceOwner(app);
        dpm(app).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        register(app);
        // The unsupported notice arrives as a toast, and the encryption request below shows that
        // the other tasks still ran after it.
        assertEquals("Google Play is required for this app.", ShadowToast.getTextOfLatestToast());
        assertTrue(((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .getStorageEncryption(DriveStrikeAdminReceiver.getComponentName(app)));
    }
}
