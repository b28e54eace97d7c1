/*
 * Drives one full exchange of the device protocol. After registering, a command queued on the
 * server for that device (an authorize carrying msgID m1) is handed out in the reply to a ping.
 * The test then checks the ping's fields, the authorizeComplete reply and the status stored
 * afterwards.
 */
package com.zenmevik.drivestrike;

import static com.zenmevik.drivestrike.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRoundTripTest {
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
    public void pingIsAnsweredWithQueuedCommandThatIsCarriedOutAndReplied() {
        String deviceID = register(app);
        queue(deviceID, "action", "authorize", "msgID", "m1", "wipeKey", "WK");

        Map<String, String> reply = checkinUntil(app, "authorizeComplete");

        Map<String, String> ping = server().lastReceived("ping");
        assertEquals(deviceID, ping.get("deviceID"));
        assertEquals("2.0.80", ping.get("version"));
        assertEquals("Success", reply.get("result"));
        assertEquals("m1", reply.get("msgID"));
        // Carrying out authorize moves the stored status from the Pending set at registration to
        // Active.
        assertEquals("Active", app.getPrefs().getString(PrefStrings.PREFS_STATUS, null));
    }
}
