/*
 * Checks the pure WifiRules helpers. These cover SSID and password validity per security name,
 * mapping a scan capability string to a security name, quoting, the hex check, and the request
 * path shape. The tests use lowercase security names ("open", "owe", "wep", "wpa2", "wpa3",
 * "enterprise", "unsupported"), and the names are matched case-sensitively.
 */
package com.elrilin.roip.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WifiRulesTest {
    @Test
    public void ssidCountsUtf8BytesAndRefusesControlsAndBrokenSurrogates() {
        // "é" is two UTF-8 bytes, so 11 copies make 22 bytes and pass while 17 make 34 and fail.
        // With ASCII the limit shows as 32 bytes.
        assertTrue(WifiRules.validSsid("é".repeat(11)));
        assertFalse(WifiRules.validSsid("é".repeat(17)));
        assertTrue(WifiRules.validSsid("x".repeat(32)));
        assertFalse(WifiRules.validSsid("x".repeat(33)));
        assertFalse(WifiRules.validSsid(""));
        assertFalse(WifiRules.validSsid(null));
        // Tab (C0) and U+0085 (C1) are refused as control characters, but the no-break space
        // U+00A0 passes.
        assertFalse(WifiRules.validSsid("a\tb"));
        assertFalse(WifiRules.validSsid("a\u0085b"));
        assertTrue(WifiRules.validSsid("a\u00a0b"));
        // A full surrogate pair passes. A lone high surrogate at the end, a high surrogate
        // followed by a non-low one, and a leading lone low surrogate all fail.
        assertTrue(WifiRules.validSsid("radio \uD83D\uDCE1"));
        assertFalse(WifiRules.validSsid("radio \uD83D"));
        assertFalse(WifiRules.validSsid("radio \uD83Dx"));
        assertFalse(WifiRules.validSsid("\uDCE1radio"));
    }

    @Test
    public void passwordRulesPerSecurity() {
        // Open and OWE networks take only an empty password, and null is refused even for open.
        assertTrue(WifiRules.validPassword("open", ""));
        assertFalse(WifiRules.validPassword("owe", "x"));
        assertFalse(WifiRules.validPassword("open", null));

        // WPA2 passphrases are 8 to 63 ASCII characters. 'é' fails here even though WPA3 allows
        // it.
        assertTrue(WifiRules.validPassword("wpa2", "12345678"));
        assertFalse(WifiRules.validPassword("wpa2", "1234567"));
        assertTrue(WifiRules.validPassword("wpa2", "p".repeat(63)));
        assertFalse(WifiRules.validPassword("wpa2", "p".repeat(64)));
        // 64 characters are allowed only when all are hex, read as a raw key, since 64 copies of
        // 'p' fail.
        assertTrue(WifiRules.validPassword("wpa2", "aB".repeat(32)));
        assertFalse(WifiRules.validPassword("wpa2", "password\u00e9"));
        assertFalse(WifiRules.validPassword("WPA2", "12345678"));

        // WEP accepts 10 or 26 hex digits, or 5 or 13 characters of text. Six characters, or ten
        // with a non-hex 'g', fail.
        assertTrue(WifiRules.validPassword("wep", "0123456789"));
        assertTrue(WifiRules.validPassword("wep", "0123456789abcdefABCDEF0123"));
        assertTrue(WifiRules.validPassword("wep", "abcde"));
        assertTrue(WifiRules.validPassword("wep", "thirteen char"));
        assertFalse(WifiRules.validPassword("wep", "abcdef"));
        assertFalse(WifiRules.validPassword("wep", "012345678g"));

        // WPA3 counts UTF-8 bytes up to 63: 31 'é' make 62 bytes and pass, while 32 make 64 and
        // fail.
        assertTrue(WifiRules.validPassword("wpa3", "p".repeat(63)));
        assertTrue(WifiRules.validPassword("wpa3", "é".repeat(31)));
        assertFalse(WifiRules.validPassword("wpa3", "é".repeat(32)));
        assertFalse(WifiRules.validPassword("wpa3", ""));
        assertFalse(WifiRules.validPassword("wpa3", "pass\nword"));
        assertFalse(WifiRules.validPassword("wpa3", "pass\uD83D"));

        // Enterprise and unsupported networks accept no password at all.
        assertFalse(WifiRules.validPassword("enterprise", "12345678"));
        assertFalse(WifiRules.validPassword("unsupported", ""));
    }

    @Test
    public void scanSecurityTakesTheFirstMatchInPriorityOrder() {
        // Null maps to unsupported, while an empty string or "[ESS]" with no security tags maps to
        // open.
        assertEquals("unsupported", WifiRules.scanSecurity(null));
        assertEquals("unsupported", WifiRules.scanSecurity("[WAPI-PSK][ESS]"));
        assertEquals("enterprise", WifiRules.scanSecurity("[WPA2-EAP-CCMP][ESS]"));
        assertEquals("enterprise", WifiRules.scanSecurity("[RSN-SUITE_B_192]"));
        assertEquals("wep", WifiRules.scanSecurity("[WEP][ESS]"));
        // Lowercase input matches, so tags are compared without case. PSK wins over SAE in a mixed
        // entry.
        assertEquals("wpa2", WifiRules.scanSecurity("[wpa2-psk+sae-ccmp]"));
        assertEquals("wpa3", WifiRules.scanSecurity("[RSN-SAE-CCMP][ESS]"));
        // OWE_TRANSITION is tested before OWE, so a transition network counts as open.
        assertEquals("open", WifiRules.scanSecurity("[RSN-OWE_TRANSITION][ESS]"));
        assertEquals("owe", WifiRules.scanSecurity("[RSN-OWE-CCMP][ESS]"));
        // RSN with no key management tag that the rules know maps to unsupported.
        assertEquals("unsupported", WifiRules.scanSecurity("[RSN-FT-CCMP]"));
        assertEquals("open", WifiRules.scanSecurity("[ESS]"));
        assertEquals("open", WifiRules.scanSecurity(""));
    }

    @Test
    public void quotesAndRequestPaths() {
        assertEquals("\"Radio\"", WifiRules.quote("Radio"));
        // unquote strips only when the value both starts and ends with a quote and has at least
        // two characters. A lone quote or a one-sided quote is returned unchanged.
        assertEquals("Radio", WifiRules.unquote("\"Radio\""));
        assertEquals("\"", WifiRules.unquote("\""));
        assertEquals("Radio\"", WifiRules.unquote("Radio\""));
        assertNull(WifiRules.unquote(null));
        // hex(value, n) needs exactly n hex digits, in either case.
        assertTrue(WifiRules.hex("09afAF", 6));
        assertFalse(WifiRules.hex("09afAG", 6));

        String hex = "0123456789abcdef0123456789abcdef";
        // Both the flat ".json" file and the "/request.json" file inside the directory are
        // accepted.
        assertTrue(WifiRules.requestPath("/data/local/tmp/roip-wifi-" + hex + ".json"));
        assertTrue(WifiRules.requestPath("/data/local/tmp/roip-wifi-" + hex + "/request.json"));
        assertFalse(WifiRules.requestPath("/data/local/tmp/roip-wifi-" + hex.toUpperCase()
                + ".json"));
        // 31 digits, a trailing suffix, and a ".." segment are all refused.
        assertFalse(WifiRules.requestPath("/data/local/tmp/roip-wifi-" + hex.substring(1)
                + ".json"));
        assertFalse(WifiRules.requestPath("/data/local/tmp/roip-wifi-" + hex + ".json.bak"));
        assertFalse(WifiRules.requestPath("/data/local/tmp/../roip-wifi-" + hex + ".json"));
        assertFalse(WifiRules.requestPath(null));
    }
}
