/*
 * Starts MainActivity through the launcher intent and checks four things: which setup sections and
 * radio choices it shows, what Continue starts, how provisioning results are written to the
 * provisioning-state preference, and how managed restrictions force provisioning or registration.
 * Setup enables managed users and gives each provisioning action an activity to resolve to. Each
 * test chooses the allowed actions through ShadowProvisioningPolicy.allowedActions. Those
 * additions accumulate within a test, and the activity is launched again after each change, so the
 * layout under test reflects the state set before that launch.
 */
package com.zenmevik.drivestrike;

import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The setup screen, launched as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DriveStrikeApp app;

    @Before
    public void setUp() {
        app = app();
        // Reports the managed-users feature as present before any launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        // The system's provisioning activities.
        for (String action : new String[] {DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE,
                DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE}) {
            // Each fake activity uses the action as its class name and gets a filter in the
            // default category, which implicit activity starts need in order to resolve.
            ComponentName provisioning = new ComponentName("com.android.managedprovisioning", action);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(provisioning);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(provisioning, filter);
        }
    }

    @After
    public void tearDown() {
        end();
    }

    /**
     * Starts the activity with the package's own launch intent, so it receives what a launcher
     * sends.
     */
    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return show(MainActivity.class, launch);
    }

    /**
     * Only VISIBLE counts, so GONE and INVISIBLE both read as hidden. The id must exist in the
     * current layout, or the lookup yields null and this throws.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Pops the next started intent, so repeated calls see successive starts. It expects one to
     * exist. It gives the class name for explicit intents and the action otherwise.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void choicesFollowWhatTheDeviceAllows() {
        // With no provisioning action allowed, the profile choices stay hidden and the not-created
        // message shows.
        MainActivity activity = launch();
        assertFalse(shown(activity, R.id.profileSection));
        assertTrue(shown(activity, R.id.profileNotCreated));

        // With only profile provisioning allowed, the managed profile is the default choice, the
        // legacy profile is offered, device owner is hidden and the corporate-owned introduction
        // shows.
        ShadowProvisioningPolicy.allowedActions.add(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        activity = launch();
        assertTrue(shown(activity, R.id.profileSection));
        assertTrue(((RadioButton) activity.findViewById(R.id.setup_managed_profile)).isChecked());
        assertTrue(shown(activity, R.id.setup_legacy_profile));
        assertFalse(shown(activity, R.id.setup_device_owner));
        assertTrue(shown(activity, R.id.corporateOwnedIntroduction));

        // Once device-owner provisioning is allowed too, it becomes the default, and both the
        // legacy choice and the introduction are hidden.
        ShadowProvisioningPolicy.allowedActions.add(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        activity = launch();
        assertTrue(((RadioButton) activity.findViewById(R.id.setup_device_owner)).isChecked());
        assertFalse(shown(activity, R.id.setup_legacy_profile));
        assertFalse(shown(activity, R.id.corporateOwnedIntroduction));
    }

    @Test
    public void continueStartsTheChosenProvisioningOrRegistration() {
        ShadowProvisioningPolicy.allowedActions.add(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        MainActivity activity = launch();
        activity.findViewById(R.id.main_continue_btn).performClick();
        // The provisioning start is read from the for-result queue, which is where its request
        // code is kept.
        ShadowActivity.IntentForResult provisioning = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.intent.getAction());
        // Profile provisioning uses request code 1001. Device-owner provisioning, further down,
        // uses 1002.
        assertEquals(1001, provisioning.requestCode);
        assertEquals(DriveStrikeAdminReceiver.getComponentName(app), provisioning.intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        // The preference is set to requested as soon as provisioning starts, before any result
        // arrives.
        assertEquals("requested", app.getPrefs().getString(PrefStrings.PREF_PROVISIONING_STATE_KEY, null));

        // Clears the stored requested state before launching again.
        app.getPrefs().edit().clear().commit();
        activity = launch();
        ((RadioButton) activity.findViewById(R.id.setup_legacy_profile)).setChecked(true);
        activity.findViewById(R.id.main_continue_btn).performClick();
        assertEquals(RegistrationActivity.class.getName(), nextStarted(activity));
        // The legacy choice hands over to RegistrationActivity and finishes this screen.
        assertTrue(activity.isFinishing());

        ShadowProvisioningPolicy.allowedActions.add(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        activity = launch();
        activity.findViewById(R.id.main_continue_btn).performClick();
        provisioning = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, provisioning.intent.getAction());
        assertEquals(1002, provisioning.requestCode);
    }

    @Test
    public void provisioningResultIsRecorded() {
        ShadowProvisioningPolicy.allowedActions.add(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        MainActivity activity = launch();
        activity.findViewById(R.id.main_continue_btn).performClick();
        Intent provisioning = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the result shows the failure toast and sets the state back to none.
        shadowOf(activity).receiveResult(provisioning, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.main_provisioning_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("none", app.getPrefs().getString(PrefStrings.PREF_PROVISIONING_STATE_KEY, null));

        // Continue still works on the same activity after a failure.
        activity.findViewById(R.id.main_continue_btn).performClick();
        provisioning = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(provisioning, Activity.RESULT_OK, null);
        // Success stores fulfilled and finishes the activity.
        assertEquals("fulfilled", app.getPrefs().getString(PrefStrings.PREF_PROVISIONING_STATE_KEY, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeFinishesAndTheProfileCreatedCloseDisablesTheApp() {
        MainActivity activity = launch();
        activity.findViewById(R.id.main_close_btn).performClick();
        assertTrue(activity.isFinishing());

        // A stored fulfilled state switches the screen to the profile-created section.
        app.getPrefs().edit().putString(PrefStrings.PREF_PROVISIONING_STATE_KEY, "fulfilled").commit();
        activity = launch();
        assertTrue(shown(activity, R.id.profileCreated));
        assertFalse(shown(activity, R.id.profileNotCreated));
        activity.findViewById(R.id.closeProfileCreated).performClick();
        assertTrue(activity.isFinishing());
        // That close button also disables the whole application package, not just this activity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting(app.getPackageName()));
    }

    @Test
    public void registeredDeviceGoesStraightToRegistration() {
        // With both a device ID and a message key stored, launch skips setup; the values only need
        // to be present.
        app.getPrefs().edit().putString(PrefStrings.PREFS_DEVICE_ID, "d").putString(PrefStrings.PREFS_MSG_KEY, "k").commit();
        MainActivity activity = launch();
        assertEquals(RegistrationActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedWorkProfileLaunchesProvisioning() {
        Bundle managed = new Bundle();
        managed.putBoolean("forceWorkProfile", true);
        // forceWorkProfile makes the launch itself start profile provisioning, with no click.
        restrictions(managed);
        MainActivity activity = launch();
        Intent provisioning = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.getAction());

        // Cancelled: the setup options show on resume, and provisioning is not forced again.
        shadowOf(activity).receiveResult(provisioning, Activity.RESULT_CANCELED, null);
        activity = launch();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(shown(activity, R.id.profileNotCreated));
    }

    @Test
    public void forcedRegistrationRegistersInTheBackgroundAndMovesOn() {
        Bundle managed = new Bundle();
        // Uses the shared REGISTRATION_KEY with forceRegistration. Registration finishes off the
        // launch path, so the test idles until the activity finishes.
        managed.putString("registrationKey", REGISTRATION_KEY);
        managed.putBoolean("forceRegistration", true);
        restrictions(managed);
        MainActivity activity = launch();
        idleUntil(activity::isFinishing);
        assertTrue(app.isAlreadyRegistered());
        assertEquals(RegistrationActivity.class.getName(), nextStarted(activity));
    }
}
