/*
 * Robolectric tests of the server commands. A command is queued for the registered device ID and a
 * check-in fetches it. The test then reads the device's reply or the policy state the command left
 * behind. Each test covers one command's success and refusal paths, which mostly turn on whether
 * the app is device owner.
 */
package com.zenmevik.drivestrike;

import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.work.WorkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Server commands, each sent by the stand-in server in reply to a check-in, and the device's
 * signed reply.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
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
     * command is a flat list of key-value pairs; the device ID comes from the preferences that
     * registration filled, so register must run first.
     */
    private Map<String, String> run(String replyAction, String... command) {
        queue(app.getPrefs().getString(PrefStrings.PREFS_DEVICE_ID, null), command);
        // Returns the reply carrying replyAction, as checkinUntil reads it.
        return checkinUntil(app, replyAction);
    }

    @Test
    public void authorizeNeedsAWipeKey() {
        register(app);
        // No wipeKey is given, so authorize fails as a missing parameter.
        Map<String, String> reply = run("authorizeComplete", "action", "authorize", "msgID", "a1");
        assertEquals("Error (missing required param)", reply.get("result"));
        // The status saved at registration is still Pending, so a failed authorize changes
        // nothing.
        assertEquals("Pending", app.getPrefs().getString(PrefStrings.PREFS_STATUS, null));
    }

    @Test
    public void lockLocksTheDeviceAndIsRefusedWithoutActiveAdmin() {
        register(app);
        // Before the app is made device owner, lock is refused with an error status and a text
        // that names lock.
        Map<String, String> refused = run("lockComplete", "action", "lock", "msgID", "l0");
        assertEquals("error", refused.get("status"));
        assertEquals("Error:This device does not support lock", refused.get("result"));

        makeDeviceOwner(app);
        Map<String, String> reply = run("lockComplete", "action", "lock", "msgID", "l1");
        assertEquals("Success", reply.get("result"));
        // KeyguardManager confirms that the lock took effect, beyond what the reply says.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
    }

    @Test
    public void lockWithPinResetsThePasswordWithTheTokenSentAtRegistration() {
        // Ownership comes before registering so that the register message can carry a
        // reset-password token.
        makeDeviceOwner(app);
        register(app);
        // The token the device sent at registration, read back from the server's copy of that
        // message.
        String token = server().lastReceived("register").get("resetPasswordToken");
        assertNotNull(token);
        // A PIN without the token is refused.
        Map<String, String> missing = run("lockComplete", "action", "lock", "msgID", "l2", "lockPIN", "1234");
        assertEquals("error", missing.get("status"));

        // The user confirms their credentials once, which activates the token.
        dpm(app).activateResetToken(DriveStrikeAdminReceiver.getComponentName(app));
        // With the token now active and sent back, the lock with a PIN succeeds and sets the PIN
        // as the password.
        Map<String, String> reply = run("lockComplete", "action", "lock", "msgID", "l3", "lockPIN", "1234",
                "resetPasswordToken", token);
        assertEquals("Success", reply.get("result"));
        assertEquals("1234", dpm(app).getLastSetPassword());
        // The temporary PIN policy is put back.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED,
                dpm.getPasswordQuality(DriveStrikeAdminReceiver.getComponentName(app)));
    }

    @Test
    public void rebootOnlyAsDeviceOwner() {
        register(app);
        // Registered without ownership, reboot is refused.
        Map<String, String> refused = run("rebootComplete", "action", "reboot", "msgID", "r0");
        assertEquals("error", refused.get("status"));

        // The test environment is ended and set up again, and this time the device is made owner
        // before it registers.
        end();
        setUp();
        makeDeviceOwner(app);
        register(app);
        Map<String, String> reply = run("rebootComplete", "action", "reboot", "msgID", "r1");
        assertEquals("Success", reply.get("result"));
        // A successful reboot reply has a result but no status field.
        assertNull(reply.get("status"));
    }

    @Test
    public void wipeNeedsTheAuthorizedWipeKey() {
        makeDeviceOwner(app);
        register(app);
        // Authorizing stores the wipe key that the wipe will be checked against.
        run("authorizeComplete", "action", "authorize", "msgID", "a2", "wipeKey", "Secret");

        Map<String, String> wrong = run("wipeComplete", "action", "wipe", "msgID", "w1", "wipeKey", "other");
        assertEquals("Error (invalid wipeKey)", wrong.get("result"));
        // A wrong key is refused before any wipe call, as the zero count shows.
        assertEquals(0, dpm(app).getWipeCalledTimes());

        // This key differs from the authorized one only in letter case and is accepted; the reply
        // carries no result, and exactly one wipe call is made.
        Map<String, String> right = run("wipeComplete", "action", "wipe", "msgID", "w2", "wipeKey", "SECRET");
        assertNull(right.get("result"));
        assertEquals(1, dpm(app).getWipeCalledTimes());
    }

    @Test
    public void wipeIsRefusedWithoutActiveAdmin() {
        register(app);
        // The missing admin is what gets reported, not a key error, even though no key was ever
        // authorized.
        Map<String, String> reply = run("wipeComplete", "action", "wipe", "msgID", "w3", "wipeKey", "x");
        assertEquals("Error:This device does not support wipe", reply.get("result"));
    }

    @Test
    public void locateAnswersWithAFreshFix() throws Exception {
        String deviceID = register(app);
        queue(deviceID, "action", "locate", "msgID", "g1");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Counting the messages already received lets the wait look only at replies sent after
        // this check-in.
        int seen = server().received().size();
        // A single check-in is scheduled directly instead of through run, because the fix has to
        // be fed while the test waits.
        PeriodicJobService.scheduleSingleCheckin(app);
        idleUntil(() -> {
            // The fix is fed again on every pass, so the locate's location request receives one
            // whenever it starts.
            shadowOf(lm).simulateLocation(fix);
            return receivedSince(seen, "locateComplete") != null;
        });

        Map<String, String> reply = receivedSince(seen, "locateComplete");
        assertEquals("ok", reply.get("status"));
        JSONObject deviceFix = new JSONObject(reply.get("result")).getJSONObject("deviceFix");
        assertEquals(48.85, deviceFix.getDouble("latitude"), 1e-9);
        assertEquals(2.35, deviceFix.getDouble("longitude"), 1e-9);
        // Fix time 0 is reported as the epoch in UTC with a zero offset.
        assertEquals("1970-01-01T00:00:00+0000", deviceFix.getString("time"));
    }

    @Test
    public void infoDescribesTheDevice() throws Exception {
        makeDeviceOwner(app);
        register(app);
        // The info result is JSON text inside the reply.
        JSONObject info = new JSONObject(run("infoComplete", "action", "info", "msgID", "i1").get("result"));
        // APILevel is reported as a string; the phone-state field holds an error text because that
        // permission is not granted in this test.
        assertEquals("35", info.getString("APILevel"));
        assertTrue(info.getBoolean("IsDeviceOwner"));
        assertTrue(info.getBoolean("IsDeviceMdmEnabled"));
        assertEquals("Error, permissions not granted for phone state", info.getString("PhoneState"));
    }

    @Test
    public void pingtimeReschedulesWithinBoundsAndRefusesBadValues() {
        register(app);
        // An interval of 60 leads to a stored period of 1500; the test pins that stored value, not
        // the raw one.
        Map<String, String> reply = run("pingIntervalComplete", "action", "pingtime", "msgID", "t1", "pingInterval", "60");
        assertEquals("Success", reply.get("result"));
        assertEquals(1500, app.getPrefs().getLong(PrefStrings.PREFS_PERIOD_INTERVAL, 0));

        // A non-numeric interval is refused, with an error that names the parameter.
        Map<String, String> bad = run("pingIntervalComplete", "action", "pingtime", "msgID", "t2", "pingInterval", "soon");
        assertEquals("error", bad.get("status"));
        assertEquals("missing or invalid value for 'pingInterval'", bad.get("error"));
    }

    @Test
    public void configAppliesEachKeyItHandles() throws Exception {
        makeDeviceOwner(app);
        register(app);
        // One config that covers every key the handler knows; the work challenge uses a quality
        // name that is not accepted.
        String config = "{\"lock_screen_message\":\"Property of IT\","
                + "\"device_security_challenge\":\"PASSWORD_QUALITY_NUMERIC\","
                + "\"work_security_challenge\":\"PASSWORD_QUALITY_SMART\","
                + "\"advanced_password\":{\"min_length\":6,\"history_length\":3,\"expiration_timeout\":30},"
                + "\"default_runtime_permissions\":\"PERMISSION_POLICY_AUTO_GRANT\","
                + "\"screenshot_blocking\":true,"
                + "\"always_on_vpn\":{\"package\":\"com.example.vpn\",\"lockdown\":true},"
                + "\"wifi_provision\":[{\"ssid_name\":\"\\\"Office\\\"\",\"password\":\"pw\"}],"
                + "\"keyguard_disable\":{\"secure_camera\":true,\"face\":true},"
                + "\"user_restrictions\":{\"no_sms\":true},"
                + "\"packageConfig\":{},"
                + "\"lock_task_settings\":{\"enabled\":false}}";
        JSONObject result = new JSONObject(run("configComplete", "action", "config", "msgID", "c1", "config", config).get("result"));

        // Each key's result is an object with its own status, and every key except
        // work_security_challenge must report ok.
        for (String key : new String[] {"lock_screen_message", "device_security_challenge", "advanced_password",
                "default_runtime_permissions", "screenshot_blocking", "always_on_vpn", "wifi_provision",
                "keyguard_disable", "user_restrictions", "packageConfig", "lock_task_settings"}) {
            assertEquals(key, "ok", result.getJSONObject(key).getString("status"));
        }
        // An unknown quality name is refused and leaves the quality set before it.
        assertEquals("error", result.getJSONObject("work_security_challenge").getString("status"));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        android.content.ComponentName admin = DriveStrikeAdminReceiver.getComponentName(app);
        // The numeric quality set through device_security_challenge is still in place after the
        // work challenge is refused.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(3, dpm.getPasswordHistoryLength(admin));
        // expiration_timeout is given in days: 30 days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000
        // ms.
        assertEquals(30L * 24 * 60 * 60 * 1000, dpm.getPasswordExpirationTimeout(admin));
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT, dpm.getPermissionPolicy(admin));
        // The two keyguard_disable entries are combined into one bit mask.
        assertEquals(DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA | DevicePolicyManager.KEYGUARD_DISABLE_FACE,
                dpm.getKeyguardDisabledFeatures(admin));
        assertTrue(result.getJSONObject("user_restrictions").has("restrictions"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The SSID keeps the quotes given in the config, and the password is stored wrapped in
        // quotes, the form WifiConfiguration uses for a WPA passphrase.
        assertEquals("\"Office\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"pw\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
        // A network given a password gets WPA-PSK key management.
        assertTrue(wifi.getConfiguredNetworks().get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    @Test
    public void configWithoutOwnershipIsUnsupportedAndWithoutDataIsAnError() throws Exception {
        register(app);
        // Without ownership, these two keys are reported as unsupported rather than as errors.
        JSONObject result = new JSONObject(run("configComplete", "action", "config", "msgID", "c2",
                "config", "{\"screenshot_blocking\":true,\"always_on_vpn\":{\"package\":\"p\"}}").get("result"));
        assertEquals("unsupported", result.getJSONObject("screenshot_blocking").getString("status"));
        assertEquals("unsupported", result.getJSONObject("always_on_vpn").getString("status"));

        // With no config parameter, the result holds a General Exception entry.
        JSONObject missing = new JSONObject(run("configComplete", "action", "config", "msgID", "c3").get("result"));
        assertTrue(missing.has("General Exception"));
    }

    @Test
    public void upgradeAndUnknownActionsEndTheCheckinWithoutAReply() {
        String deviceID = register(app);
        // Both an upgrade request and an action the device does not know are covered.
        for (String action : new String[] {"upgrade", "selfdestruct"}) {
            queue(deviceID, "action", action, "msgID", "u1");
            int seen = server().received().size();
            PeriodicJobService.scheduleSingleCheckin(app);
            // Without its latch counted down, the check-in would hold its worker for five minutes.
            idleUntil(() -> work(app, "ds-single") == WorkInfo.State.SUCCEEDED && server().received().size() > seen);
            // After the single check-in work succeeds, exactly one new message has arrived, so
            // neither action gets a reply of its own.
            assertEquals(seen + 1, server().received().size());
        }
    }

    @Test
    public void shouldUpgradePostsOneNoticeADay() {
        register(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // These runs send no action, only shouldUpgrade in the check-in reply; the value sometime
        // posts no notice.
        run("ping", "shouldUpgrade", "sometime");
        assertNull(shadowOf(nm).getNotification(1004433));

        run("ping", "shouldUpgrade", "required");
        // The required notice is posted and is found by its fixed id.
        idleUntil(() -> shadowOf(nm).getNotification(1004433) != null);
        assertEquals(app.getString(R.string.notification_upgrade_required_title),
                shadowOf(shadowOf(nm).getNotification(1004433)).getContentTitle());

        // Clearing the notice means the next check only sees whether a new one is posted.
        nm.cancelAll();
        run("ping", "shouldUpgrade", "recommended");
        // Recommended posts nothing so soon after the required notice, which is the once-a-day
        // limit the test's name describes.
        assertNull(shadowOf(nm).getNotification(1004433));
    }
}
