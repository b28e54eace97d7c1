/*
 * Runs the server's playuser command end to end. Each test makes the app device owner, registers
 * it, queues an add or remove for that device, and checks in until a playusercomplete reply
 * arrives. The JSON in its result field and the PREFS_MANAGED_PLAY_ENABLED preference are then
 * checked. Add is covered with no Play Store and with a Play Store whose update installs but fails
 * through ShadowFailedInstall. Remove is covered with and without a work account.
 */
package com.zenmevik.drivestrike;

import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.FileOutputStream;
import java.io.OutputStream;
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
        // One unrelated account exists beforehand. The assertion at the end expects none, so add
        // removes it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("someone@example.com", "com.example"));
        String deviceID = register(app);
        queue(deviceID, "action", "playuser", "subaction", "add", "msgID", "p1");

        // The other accounts are removed first; their callbacks come while the main thread waits.
        long start = System.currentTimeMillis();
        // The elapsed-time bound fails the test if the removal only ends after a long wait.
        Map<String, String> reply = checkinUntil(app, "playusercomplete");
        assertTrue(System.currentTimeMillis() - start < 20_000);

        JSONObject result = new JSONObject(reply.get("result"));
        assertEquals("error", result.getString("status"));
        assertEquals("PLAY_STORE_NOT_FOUND", result.getString("error"));
        // A Play token is still requested from the server before the missing store is detected.
        assertNotNull(server().lastReceived("requestPlayToken"));
        // The failed add is recorded as failed.
        assertEquals("failed", app.getPrefs().getString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, null));
        assertEquals(0, AccountManager.get(app).getAccounts().length);
    }

    @Test
    public void removeReportsWhetherTheWorkAccountsAreGone() throws Exception {
        makeDeviceOwner(app);
        String deviceID = register(app);
        queue(deviceID, "action", "playuser", "subaction", "remove", "msgID", "p2");
        // With no work account present, remove succeeds and the preference reads notset.
        JSONObject result = new JSONObject(checkinUntil(app, "playusercomplete").get("result"));
        assertEquals("ok", result.getString("status"));
        assertEquals("notset", app.getPrefs().getString(PrefStrings.PREFS_MANAGED_PLAY_ENABLED, null));

        // A com.google.work account makes the next remove report FAILED_TO_REMOVE_ACCOUNT.
        shadowOf(AccountManager.get(app)).addAccount(new Account("work@example.com", "com.google.work"));
        queue(deviceID, "action", "playuser", "subaction", "remove", "msgID", "p3");
        result = new JSONObject(checkinUntil(app, "playusercomplete").get("result"));
        assertEquals("error", result.getString("status"));
        assertEquals("FAILED_TO_REMOVE_ACCOUNT", result.getString("error"));
    }

    /** An install that fails as the platform reports it: the status broadcast says STATUS_FAILURE. */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowFailedInstall extends ShadowPackageInstaller.ShadowSession {
        /**
         * Replaces the session commit by sending the status intent at once with STATUS_FAILURE,
         * request code 0 and no callback or handler.
         */
        @Implementation
        protected void commit(IntentSender statusReceiver) {
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                        new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null);
            } catch (IntentSender.SendIntentException e) {
                // Rethrown unchecked because the shadowed commit declares no checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(shadows = ShadowFailedInstall.class)
    public void addReportsAFailedPlayStoreUpdate() throws Exception {
        makeDeviceOwner(app);
        // A Play Store signed with the key dpcsupport accepts as the release key (Constants).
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.signatures = new Signature[] {new Signature("00")};
        shadowOf(app.getPackageManager()).installPackage(store);
        String deviceID = register(app);
        queue(deviceID, "action", "playuser", "subaction", "add", "msgID", "p4");
        // Messages received up to here are skipped, so receivedSince only sees the reply to this
        // add.
        int seen = server().received().size();
        // Triggers a single checkin instead of checkinUntil, so the test can take the download
        // manager's part while the command runs.
        PeriodicJobService.scheduleSingleCheckin(app);

        // The authenticator cannot be enabled, so the Play Store update is downloaded: the test
        // plays the download manager's part.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Waits until the app has queued its first download request.
        idleUntil(() -> downloads.getRequest(0) != null);
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Writes a small file at the requested destination so the downloaded file exists.
        try (OutputStream apk = new FileOutputStream(shadowOf(downloads.getRequest(0)).getDestination().getPath())) {
            apk.write(new byte[] {'P', 'K'});
        }
        // The completion broadcast carries id 0, the same id as the request read above.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));

        // The reply only arrives after the failed install is reported, so the test idles until it
        // does.
        idleUntil(() -> receivedSince(seen, "playusercomplete") != null);
        JSONObject result = new JSONObject(receivedSince(seen, "playusercomplete").get("result"));
        assertEquals("PLAY_STORE_INSTALL_FAILED", result.getString("error"));
    }
}
