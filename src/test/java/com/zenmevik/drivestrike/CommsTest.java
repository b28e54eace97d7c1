/*
 * Checks Comms's signed form protocol. It round-trips a map through WWWFormURLEncode and
 * WWWFormURLDecode, and checks that decoding returns null for any form that is altered, unsigned,
 * checked with another key, stale, dated ahead, missing its timestamp or malformed. The helpers
 * build the signature and timestamp by hand, so each refusal can be tested on its own.
 */
package com.zenmevik.drivestrike;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The signed form protocol: what is accepted and what is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CommsTest {
    private static final String KEY = "0123456789abcdef";

    /**
     * Appends auth computed by Comms.HMAC over the exact form text, so any later edit to that text
     * leaves a signature that no longer matches.
     */
    private static String signed(String form) {
        return form + "&auth=" + Comms.HMAC(KEY, form);
    }

    /**
     * Formats the current time plus offsetMillis in UTC with Comms.DATE_FMT. Negative offsets give
     * past times.
     */
    private static String ts(long offsetMillis) {
        SimpleDateFormat format = new SimpleDateFormat(Comms.DATE_FMT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(new Date().getTime() + offsetMillis));
    }

    @Test
    public void encodedMessageDecodesWithItsEmptyValues() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("action", "lock & go");
        // A null value is sent and comes back as an empty string.
        params.put("lockPIN", null);
        Map<String, String> decoded = Comms.WWWFormURLDecode(Comms.WWWFormURLEncode(params, KEY), KEY);
        assertEquals("lock & go", decoded.get("action"));
        assertEquals("", decoded.get("lockPIN"));

        // The timestamp keeps Latin digits on a device whose locale writes others.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            Comms.WWWFormURLEncode(params, KEY);
        } finally {
            // Restored in finally so that later tests never run under ar-EG, even if encoding
            // throws.
            Locale.setDefault(locale);
        }
        // The encoder wrote its timestamp into params under ts, and this reads the value from the
        // ar-EG run.
        assertTrue(params.get("ts"), params.get("ts").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\+0000"));
    }

    @Test
    public void tamperedStaleOrMalformedMessagesAreRefused() {
        // In a form body a plus decodes as a space, so it is sent as %2B.
        String now = ts(0).replace("+", "%2B");
        assertNotNull(Comms.WWWFormURLDecode(signed("action=ping&ts=" + now), KEY));

        // The text is altered after signing, so auth no longer covers it.
        String tampered = signed("action=ping&ts=" + now).replace("ping", "wipe");
        assertNull(Comms.WWWFormURLDecode(tampered, KEY));
        assertNull(Comms.WWWFormURLDecode(signed("action=ping&ts=" + now), "another key"));
        assertNull(Comms.WWWFormURLDecode("action=ping&ts=" + now, KEY));

        // Six minutes into the past and six minutes ahead are both refused.
        assertNull(Comms.WWWFormURLDecode(signed("action=ping&ts=" + ts(-6 * 60 * 1000).replace("+", "%2B")), KEY));
        assertNull(Comms.WWWFormURLDecode(signed("action=ping&ts=" + ts(6 * 60 * 1000).replace("+", "%2B")), KEY));
        assertNull(Comms.WWWFormURLDecode(signed("action=ping"), KEY));

        // A bare name with no equals sign makes the form malformed, even when it is signed.
        assertNull(Comms.WWWFormURLDecode(signed("action=ping&flag&ts=" + now), KEY));
        assertNull(Comms.WWWFormURLDecode("action", null));
    }
}
