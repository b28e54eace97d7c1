package com.zenmevik.drivestrike;

import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The managed Google Play account through dpcsupport; Play services and the Play Store are absent
 * here, as on a device without them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayUserTest {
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
    public void addReportsTheErrorOfTheAbsentPlayStore() throws Exception {
        makeDeviceOwner(app);
        shadowOf(AccountManager.get(app)).addAccount(new Account("someone@example.com", "com.example"));
        String deviceID = register(app);
        queue(deviceID, "action", "playuser", "subaction", "add", "msgID", "p1");

        // The other accounts are removed first; their callbacks come while the main thread waits.
        long start = System.currentTimeMillis();
        Map<String, String> reply = checkinUntil(app, "playusercomplete");
        assertTrue(System.currentTimeMillis() - start < 20_000);

        JSONObject result = new JSONObject(reply.get("result"));
        assertEquals("error", result.getString("status"));
        assertEquals("PLAY_STORE_NOT_FOUND", result.getString("error"));
        assertNotNull(server().lastReceived("requestPlayToken"));
        assertEquals("failed", app.getPrefs().getString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, null));
        assertEquals(0, AccountManager.get(app).getAccounts().length);
    }

    @Test
    public void removeReportsWhetherTheWorkAccountsAreGone() throws Exception {
        makeDeviceOwner(app);
        String deviceID = register(app);
        queue(deviceID, "action", "playuser", "subaction", "remove", "msgID", "p2");
        JSONObject result = new JSONObject(checkinUntil(app, "playusercomplete").get("result"));
        assertEquals("ok", result.getString("status"));
        assertEquals("notset", app.getPrefs().getString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, null));

        shadowOf(AccountManager.get(app)).addAccount(new Account("work@example.com", "com.google.work"));
        queue(deviceID, "action", "playuser", "subaction", "remove", "msgID", "p3");
        result = new JSONObject(checkinUntil(app, "playusercomplete").get("result"));
        assertEquals("error", result.getString("status"));
        assertEquals("FAILED_TO_REMOVE_ACCOUNT", result.getString("error"));
    }
}
