/*
 * Covers registration against the local management server through three entries:
 * RegistrationCallable run directly, the registration screen driven through its key field and
 * button, and the auto-register work scheduled by PeriodicJobService. Success is judged from
 * isAlreadyRegistered, the stored status and key, the register message the server received and
 * whether ds-periodic work exists. A refusal is judged by the server's error text reaching the
 * caller or a toast.
 */
package com.zenmevik.drivestrike;

import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.work.WorkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration: the callable against the server, the registration screen and the background job.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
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
    public void registrationStoresTheDeviceAndSchedulesTheCheckin() {
        assertFalse(app.isAlreadyRegistered());
        String deviceID = register(app);
        assertNotNull(deviceID);
        assertTrue(app.isAlreadyRegistered());
        // The server's register answer carries status Pending, and the app stores it as the device
        // status.
        assertEquals("Pending", app.getPrefs().getString(PrefStrings.PREFS_STATUS, null));
        assertEquals("2.0.80", server().lastReceived("register").get("version"));
        assertNotNull(work(app, "ds-periodic"));
    }

    @Test
    public void unknownKeyIsRefusedWithTheServersText() throws Exception {
        // A key the server does not know makes the callable return the error text from the
        // server's reply. No device is stored and no check-in is scheduled.
        String error = callInBackground(new RegistrationCallable(app, "wrong key", null));
        assertEquals("Unknown registration key", error);
        assertFalse(app.isAlreadyRegistered());
        assertNull(work(app, "ds-periodic"));
    }

    @Test
    public void screenRefusesAnEmptyKeyAndRegistersAGoodOne() {
        RegistrationActivity activity = show(RegistrationActivity.class, null);
        // Clicking with the field empty shows the key-required toast, and the screen stays open.
        activity.findViewById(R.id.register_btn).performClick();
        assertEquals(app.getString(R.string.registration_key_required), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.registration_key)).setText(" " + REGISTRATION_KEY + " ");
        activity.findViewById(R.id.register_btn).performClick();
        // Registration does not finish within the click, so the test idles until the screen
        // finishes itself.
        idleUntil(activity::isFinishing);
        assertTrue(app.isAlreadyRegistered());
        assertEquals(REGISTRATION_KEY, app.getPrefs().getString(PrefStrings.PREF_PRE_REGISTRATION_CODE, null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowStatusActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void screenShowsTheServersRefusalAndARegisteredDeviceGoesToItsStatus() {
        RegistrationActivity activity = show(RegistrationActivity.class, null);
        ((EditText) activity.findViewById(R.id.registration_key)).setText("wrong key");
        activity.findViewById(R.id.register_btn).performClick();
        // The refusal arrives later, so the test waits for the server's text to appear as a toast.
        idleUntil(() -> "Unknown registration key".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        register(app);
        // A screen opened once the device is registered finishes at once and opens
        // ShowStatusActivity instead.
        RegistrationActivity again = show(RegistrationActivity.class, null);
        assertTrue(again.isFinishing());
        assertEquals(ShowStatusActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundRegistrationTakesTheManagedKeyElseTheSavedOne() {
        // Only a saved pre-registration code is present here, so the background job registers with
        // that key.
        app.getPrefs().edit().putString(PrefStrings.PREF_PRE_REGISTRATION_CODE, REGISTRATION_KEY).apply();
        PeriodicJobService.scheduleAutoRegister(app);
        idleUntil(app::isAlreadyRegistered);
        assertEquals(REGISTRATION_KEY, server().lastReceived("register").get("registrationKey"));

        // Starts over with a fresh app. "managed-key" is then added to the server so that a
        // register with it succeeds.
        end();
        setUp();
        server().addRegistrationKey("managed-key");
        app.getPrefs().edit().putString(PrefStrings.PREF_PRE_REGISTRATION_CODE, REGISTRATION_KEY).apply();
        Bundle managed = new Bundle();
        managed.putString("registrationKey", "managed-key");
        // The managed restriction key is preferred over the saved code: the register message
        // carries "managed-key", not REGISTRATION_KEY.
        restrictions(managed);
        PeriodicJobService.scheduleAutoRegister(app);
        idleUntil(app::isAlreadyRegistered);
        assertEquals("managed-key", server().lastReceived("register").get("registrationKey"));
    }

    @Test
    public void backgroundRegistrationWithoutAnyKeyDoesNothing() {
        PeriodicJobService.scheduleAutoRegister(app);
        // With no managed key and no saved code, the job still ends as SUCCEEDED but sends no
        // register message.
        idleUntil(() -> work(app, "ds-auto-register") == WorkInfo.State.SUCCEEDED);
        assertNull(server().lastReceived("register"));
    }
}
