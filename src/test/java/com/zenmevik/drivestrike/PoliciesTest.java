/*
 * Checks three device-policy paths against the DevicePolicyManager: DedicatedDevice lock-task
 * settings, PackageConfig uninstall blocks and runtime permission grants, and ResetPasswordUtil's
 * weak-passcode notification. Each test builds the JSON or policy state a handler takes, calls it
 * directly, and reads the result back from dm under the app's admin component.
 */
package com.zenmevik.drivestrike;

import static android.app.admin.DevicePolicyManager.*;
import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoliciesTest {
    private static final String KIOSK = "com.example.kiosk";
    private static final String OTHER = "com.example.other";
    /**
     * Notification id under which the passcode prompt is looked up.
     */
    private static final int PASSCODE_PROMPT = 113425546;
    private DriveStrikeApp app;
    private DevicePolicyManager dm;
    /**
     * The admin component used for every dm read below.
     */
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

    @Test
    public void lockTaskSettingsSetPackagesAndFeaturesAndLaunchTheSelectionOnce() throws Exception {
        makeDeviceOwner(app);
        install(app, KIOSK);
        install(app, OTHER);
        DedicatedDevice dd = DedicatedDevice.getInstance(app);
        JSONObject on = new JSONObject().put("enabled", true).put("selectedPackage", KIOSK)
                .put("packageNames", new JSONArray().put(KIOSK).put(OTHER))
                .put("features", new JSONObject().put("home", true).put("notifications", true));

        assertEquals("ok", dd.handleLockTaskSettings(on).getString("status"));
        assertArrayEquals(new String[] {KIOSK, OTHER}, dm.getLockTaskPackages(admin));
        // Global actions are included even though only home and notifications were requested.
        assertEquals(LOCK_TASK_FEATURE_HOME | LOCK_TASK_FEATURE_NOTIFICATIONS | LOCK_TASK_FEATURE_GLOBAL_ACTIONS,
                dm.getLockTaskFeatures(admin));
        // Started straight into lock task mode (ActivityOptions.setLockTaskEnabled).
        assertTrue(shadowOf(app).peekNextStartedActivityForResult().options.getBoolean("android:activity.lockTaskMode"));
        // The peek above leaves the intent queued, so this call finds it. Popping it also empties
        // the queue, so the next check sees only new starts.
        assertEquals(KIOSK, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The same settings a second time start nothing.
        dd.handleLockTaskSettings(on);
        assertNull("same selection is not relaunched", shadowOf(app).getNextStartedActivity());

        // Disabling clears the package list and cuts the features to global actions, even with
        // home requested. The selected package is not started.
        JSONObject off = new JSONObject().put("enabled", false).put("selectedPackage", OTHER)
                .put("features", new JSONObject().put("home", true));
        dd.handleLockTaskSettings(off);
        assertEquals(0, dm.getLockTaskPackages(admin).length);
        assertEquals(LOCK_TASK_FEATURE_GLOBAL_ACTIONS, dm.getLockTaskFeatures(admin));
        assertNull("nothing is launched while disabled", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void packageConfigNeedsOwnerAndIsAppliedNowAndOnLaterInstall() throws Exception {
        // KIOSK declares both contacts permissions and READ_CALENDAR.
        install(app, KIOSK, permission.READ_CONTACTS, permission.WRITE_CONTACTS,
                permission.READ_CALENDAR);
        // The contacts group id covers both contacts permissions. From the assertions, grantState
        // 1 maps to granted and 2 to denied.
        JSONObject config = new JSONObject()
                .put("app:" + KIOSK, new JSONObject("{uninstallBlocked:true,runtimePermissions:["
                        + "{permissionId:'android.permission-group.CONTACTS',grantState:1},"
                        + "{permissionId:'android.permission.READ_CALENDAR',grantState:2}]}"))
                // Keyed by its plain name, which later installs find too.
                .put(OTHER, new JSONObject("{runtimePermissions:["
                        + "{permissionId:'android.permission.READ_CALENDAR',grantState:1}]}"));

        // Without device owner the update is refused as unsupported and applies nothing; the
        // uninstall block is still off.
        assertEquals("unsupported", new PackageConfig(app).updatePackageConfig(config).getString("status"));
        makeDeviceOwner(app);
        assertFalse(dm.isUninstallBlocked(admin, KIOSK));

        // Once the app is device owner, the same config blocks uninstall and sets each grant.
        assertEquals("ok", new PackageConfig(app).updatePackageConfig(config).getString("status"));
        assertTrue(dm.isUninstallBlocked(admin, KIOSK));
        assertEquals(PERMISSION_GRANT_STATE_GRANTED, dm.getPermissionGrantState(admin, KIOSK, permission.READ_CONTACTS));
        assertEquals(PERMISSION_GRANT_STATE_GRANTED, dm.getPermissionGrantState(admin, KIOSK, permission.WRITE_CONTACTS));
        assertEquals(PERMISSION_GRANT_STATE_DENIED, dm.getPermissionGrantState(admin, KIOSK, permission.READ_CALENDAR));

        install(app, OTHER, permission.READ_CALENDAR);
        // Installing OTHER alone applies nothing from the config.
        assertEquals(PERMISSION_GRANT_STATE_DEFAULT, dm.getPermissionGrantState(admin, OTHER, permission.READ_CALENDAR));
        // A new PackageConfig still finds the config applied earlier, so that config is kept
        // beyond a single instance.
        new PackageConfig(app).onPackageInstalled(OTHER);
        assertEquals(PERMISSION_GRANT_STATE_GRANTED, dm.getPermissionGrantState(admin, OTHER, permission.READ_CALENDAR));
    }

    @Test
    public void weakPasscodePromptIsPostedCancelledAndThrottled() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ResetPasswordUtil util = ResetPasswordUtil.getInstance(app);
        // Complexity NONE posts the prompt, which opens ACTION_SET_NEW_PASSWORD.
        dpm(app).setPasswordComplexity(PASSWORD_COMPLEXITY_NONE);
        util.enforcePasscodePolicy();
        Notification prompt = shadowOf(nm).getNotification(PASSCODE_PROMPT);
        assertNotNull(prompt);
        assertEquals(ACTION_SET_NEW_PASSWORD, shadowOf(prompt.contentIntent).getSavedIntent().getAction());

        // Raising complexity to LOW cancels the posted prompt.
        dpm(app).setPasswordComplexity(PASSWORD_COMPLEXITY_LOW);
        util.enforcePasscodePolicy();
        assertNull(shadowOf(nm).getNotification(PASSCODE_PROMPT));

        dpm(app).setPasswordComplexity(PASSWORD_COMPLEXITY_NONE);
        // Dropping back to NONE right after the cancel does not post the prompt again.
        util.enforcePasscodePolicy();
        assertNull("re-posted within ten minutes", shadowOf(nm).getNotification(PASSCODE_PROMPT));
    }
}
