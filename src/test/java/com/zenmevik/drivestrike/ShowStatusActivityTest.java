/*
 * Drives the status screen and the setup-management screen under Robolectric. The status screen
 * reads the stored status when shown, and rereads it on each local BROADCAST_UPDATE_STATUS
 * broadcast until it is destroyed. The stored value "ACTIVE" is shown as a localised label and
 * leads to a battery-optimisation exemption request. Showing the screen also queues a one-off
 * ds-single check-in. When provisioning a managed profile is allowed and the device is not
 * managed, the screen asks whether to set up a work profile, and on yes it starts provisioning for
 * a result.
 */
package com.zenmevik.drivestrike;

import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The status screen and the setup-management screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowStatusActivityTest {
    private DriveStrikeApp app;

    @Before
    public void setUp() {
        app = app();
    }

    @After
    public void tearDown() {
        end();
    }

    /**
     * Reads the status label's current text from the shown screen.
     */
    private static String status(ShowStatusActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusLabel)).getText().toString();
    }

    @Test
    public void showsTheStoredStatusAndFollowsItsUpdates() {
        app.getPrefs().edit().putString(PrefStrings.PREFS_STATUS, "Pending").commit();
        ShowStatusActivity activity = show(ShowStatusActivity.class, null);
        assertEquals("Pending", status(activity));
        // A Pending status starts no follow-up activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The stored value is "ACTIVE", yet the label shows the localised active string, so the
        // screen maps the status rather than showing it verbatim.
        app.getPrefs().edit().putString(PrefStrings.PREFS_STATUS, "ACTIVE").commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ShowStatusActivity.BROADCAST_UPDATE_STATUS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.status_device_status_active), status(activity));
        // Once active, the app asks to be spared from battery optimisation.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        // Once destroyed, the screen no longer follows the updates.
        end();
        app.getPrefs().edit().putString(PrefStrings.PREFS_STATUS, "Pending").commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ShowStatusActivity.BROADCAST_UPDATE_STATUS));
        shadowOf(Looper.getMainLooper()).idle();
        // The label keeps the active text even though Pending was stored and broadcast.
        assertEquals(app.getString(R.string.status_device_status_active), status(activity));
    }

    @Test
    public void checksInWhileShownAndCloseFinishes() {
        ShowStatusActivity activity = show(ShowStatusActivity.class, null);
        // Showing the screen queues a ds-single check-in, which the test waits for before closing.
        idleUntil(() -> work(app, "ds-single") != null);
        activity.findViewById(R.id.closeStatus).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void workProfilePromptLaunchesProvisioningOrIsDismissed() {
        // Allowing the action makes isProvisioningAllowed answer true for managed-profile
        // provisioning, which is what brings up the prompt.
        ShadowProvisioningPolicy.allowedActions.add(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        ShowStatusActivity activity = show(ShowStatusActivity.class, null);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.workprofile_query_label), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult provisioning = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.intent.getAction());
        // The screen starts provisioning for a result with request code 1001, naming the app's
        // admin receiver as the device admin component.
        assertEquals(1001, provisioning.requestCode);
        assertEquals(DriveStrikeAdminReceiver.getComponentName(app), provisioning.intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));

        // A second screen brings the prompt up again, this time answered with the negative button.
        activity = show(ShowStatusActivity.class, null);
        prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A managed device is not asked.
        makeDeviceOwner(app);
        activity = show(ShowStatusActivity.class, null);
        // The prompt is a fragment tagged promptWorkProfile, so its absence shows that no prompt
        // was made.
        assertNull(activity.getFragmentManager().findFragmentByTag("promptWorkProfile"));
    }

    @Test
    public void setupManagementShowsItsLayout() {
        SetupManagementActivity activity = show(SetupManagementActivity.class, null);
        // The first child of the content view is the root of the inflated layout, and its first
        // child holds the setup-management text.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.setup_management_text), ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
