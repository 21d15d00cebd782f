/*
 * Stateless validation and classification helpers for Wi-Fi settings. validSsid and validPassword
 * accept or reject input by byte length and character class for each security type. scanSecurity
 * turns a scan capabilities string into one of the security names that validPassword accepts, or
 * into enterprise or unsupported. quote and unquote add or strip surrounding double quotes, and
 * requestPath accepts only the staging-file path shapes.
 */
package com.elrilin.roip.wifi;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class WifiRules {
    private WifiRules() {
    }

    /**
     * Requires 1 to 32 UTF-8 bytes: 11 two-byte characters give 22 bytes and pass, while 17 give
     * 34 and fail. Control characters U+0000..U+001F and U+007F..U+009F are rejected, and
     * surrogates must come as high-then-low pairs.
     */
    public static boolean validSsid(String ssid) {
        if (ssid == null || ssid.isEmpty() || ssid.getBytes(StandardCharsets.UTF_8).length > 32) {
            return false;
        }
        for (int i = 0; i < ssid.length(); i++) {
            char character = ssid.charAt(i);
            if (character < ' ' || character >= 0x7f && character <= 0x9f) {
                return false;
            }
            if (Character.isHighSurrogate(character)) {
                // Consumes the low half as well, so a valid supplementary character counts as one
                // unit.
                i++;
                if (i == ssid.length() || !Character.isLowSurrogate(ssid.charAt(i))) {
                    return false;
                }
            } else if (Character.isLowSurrogate(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts either letter case. A null value throws NullPointerException instead of returning
     * false.
     */
    public static boolean hex(String value, int length) {
        if (value.length() != length) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only 0x20..0x7E. An empty string passes, so callers pair this check with a length
     * check.
     */
    private static boolean printableAscii(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 32 || value.charAt(i) > 126) {
                return false;
            }
        }
        return true;
    }

    /**
     * Security names are compared case-sensitively, and any name not listed here returns false,
     * including enterprise and unsupported. Open and owe need an empty password. wpa2 takes 64 hex
     * digits or 8..63 printable ASCII characters. wep takes 10 or 26 hex digits or 5 or 13
     * printable characters.
     */
    public static boolean validPassword(String security, String password) {
        if (password == null) {
            return false;
        }
        if ("open".equals(security) || "owe".equals(security)) {
            return password.isEmpty();
        }
        if ("wpa2".equals(security)) {
            return hex(password, 64)
                    || password.length() >= 8 && password.length() <= 63 && printableAscii(password);
        }
        if ("wep".equals(security)) {
            return hex(password, 10) || hex(password, 26)
                    || (password.length() == 5 || password.length() == 13)
                    && printableAscii(password);
        }
        if ("wpa3".equals(security)) {
            // Counts UTF-8 bytes, not chars: 63 ASCII characters pass, but 32 three-byte
            // characters (96 bytes) fail. The character rules then match validSsid.
            int length = password.getBytes(StandardCharsets.UTF_8).length;
            if (length < 1 || length > 63) {
                return false;
            }
            for (int i = 0; i < password.length(); i++) {
                char character = password.charAt(i);
                if (character < ' ' || character >= 0x7f && character <= 0x9f) {
                    return false;
                }
                if (Character.isHighSurrogate(character)) {
                    i++;
                    if (i == password.length() || !Character.isLowSurrogate(password.charAt(i))) {
                        return false;
                    }
                } else if (Character.isLowSurrogate(character)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Does no escaping, and a null value becomes "null" inside quotes.
     */
    public static String quote(String value) {
        return '"' + value + '"';
    }

    /**
     * Strips one pair of quotes only when both ends have one; null, one-character and unquoted
     * values come back unchanged.
     */
    public static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.charAt(0) == '"'
                && value.charAt(value.length() - 1) == '"') {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Tests run in priority order and the first match wins, so a string containing both PSK and
     * SAE is reported as wpa2. OWE_TRANSITION must be tested before the OWE substring it contains.
     * WPA or RSN with no recognised method gives unsupported, and a string with none of these
     * tokens, including an empty one, gives open.
     */
    public static String scanSecurity(String capabilities) {
        if (capabilities == null) {
            return "unsupported";
        }
        String normalized = capabilities.toUpperCase(Locale.US);
        if (normalized.contains("WAPI")) {
            return "unsupported";
        }
        if (normalized.contains("EAP") || normalized.contains("SUITE_B")) {
            return "enterprise";
        }
        if (normalized.contains("WEP")) {
            return "wep";
        }
        if (normalized.contains("PSK")) {
            return "wpa2";
        }
        if (normalized.contains("SAE")) {
            return "wpa3";
        }
        if (normalized.contains("OWE_TRANSITION")) {
            return "open";
        }
        if (normalized.contains("OWE")) {
            return "owe";
        }
        return normalized.contains("WPA") || normalized.contains("RSN")
                ? "unsupported" : "open";
    }

    /**
     * Also accepts a flat roip-wifi-<32 hex>.json, which WifiRequestStaging.directory rejects, so
     * passing here does not mean the staging checks will pass.
     */
    public static boolean requestPath(String path) {
        return path != null && path.matches(
                "/data/local/tmp/roip-wifi-[0-9a-f]{32}(?:\\.json|/request\\.json)");
    }
}
