/*
 * Synchronized record of one save-and-connect attempt: the stage reached, the supplicant states
 * polled, authentication errors broadcast after the request, and the saved entry's status. It
 * decides when a connection is confirmed, when the supplicant counts as inactive and whether the
 * one recovery may be tried, plus helpers that compare SSIDs, BSSIDs and addresses.
 */
package com.elrilin.roip.wifi;

import android.net.wifi.WifiConfiguration;

import org.json.JSONArray;

final class WifiConnectEvidence {
    String stage = "start";
    String supplicant = "UNKNOWN";
    boolean saved, idMatches, ssidMatches, networkConnected, addressAvailable;
    final JSONArray supplicantStates = new JSONArray();
    int configStatus = -1, selectionStatus = -1, selectionDisableReason = -1;
    boolean recoveryAttempted;
    int recoveryEnableResult = -1, recoveryReconnectResult = -1;
    int polls;

    private boolean requested, authenticationError, otherIdentity, targetSeen, associationSeen;

    synchronized void requested() {
        requested = true;
    }

    /**
     * Errors that arrive before requested() are ignored, so a failure of an earlier attempt does
     * not count against this one.
     */
    synchronized void authenticationError() {
        if (requested) authenticationError = true;
    }

    synchronized boolean authenticationFailed() {
        return authenticationError;
    }

    synchronized void otherIdentityObserved() {
        otherIdentity = true;
    }

    /**
     * A state is added to supplicantStates only when it differs from the last one added, and at
     * most 32 are kept. The poll count stops at 4096.
     */
    synchronized void observe(boolean networkAssigned, boolean currentSsid, String state,
            boolean connected, boolean complete, long elapsedMs) {
        if (polls < 4_096) polls++;
        idMatches = networkAssigned;
        ssidMatches = currentSsid;
        networkConnected = connected;
        addressAvailable = complete;
        supplicant = state;
        int count = supplicantStates.length();
        if (count < 32 && (count == 0 || !state.equals(supplicantStates.opt(count - 1)))) {
            supplicantStates.put(state);
        }
        targetSeen |= networkAssigned && currentSsid;
        associationSeen |= networkAssigned && ("ASSOCIATING".equals(state)
                || "ASSOCIATED".equals(state) || "AUTHENTICATING".equals(state)
                || "FOUR_WAY_HANDSHAKE".equals(state) || "GROUP_HANDSHAKE".equals(state)
                || "COMPLETED".equals(state));
    }

    synchronized boolean targetSeen() {
        return targetSeen;
    }

    synchronized boolean associationSeen() {
        return associationSeen;
    }

    synchronized void configuration(int status, int selection, int disableReason) {
        configStatus = status;
        selectionStatus = selection;
        selectionDisableReason = disableReason;
    }

    /**
     * The last poll must be complete and the snapshot must not show the network disabled: a
     * selection status of -1 (unread) or 0 (enabled) passes.
     */
    synchronized boolean confirmed() {
        return addressAvailable && configStatus != WifiConfiguration.Status.DISABLED
                && (selectionStatus == -1 || selectionStatus == 0);
    }

    /**
     * 15 seconds after the start with no association, no other network and an idle last state
     * mean the supplicant never tried the network.
     */
    synchronized boolean inactive(long elapsedMs) {
        return elapsedMs >= 15_000 && requested && !associationSeen && !otherIdentity
                && ("DISCONNECTED".equals(supplicant) || "INACTIVE".equals(supplicant)
                || "SCANNING".equals(supplicant) || "DORMANT".equals(supplicant)
                || "INTERFACE_DISABLED".equals(supplicant)
                || "UNINITIALIZED".equals(supplicant) || "INVALID".equals(supplicant)
                || "UNKNOWN".equals(supplicant));
    }

    synchronized boolean claimRecovery(int sdk, long elapsedMs) {
        if (sdk > 28 || recoveryAttempted || authenticationError || !inactive(elapsedMs)
                || configStatus < 0) {
            return false;
        }
        recoveryAttempted = true;
        return true;
    }

    static String configurationSsid(String ssid) {
        return WifiRules.quote(ssid);
    }

    static boolean storedSsidMatches(String stored, String desired) {
        return WifiRules.quote(desired).equals(stored);
    }

    static boolean connectionSsidMatches(String reported, String desired) {
        return !unknown(reported)
                && (desired.equals(reported) || WifiRules.quote(desired).equals(reported));
    }

    static String configurationBssid(String previous) {
        return unrestrictedBssid(previous) ? previous : null;
    }

    static boolean unrestrictedBssid(String bssid) {
        return bssid == null || bssid.isEmpty() || "any".equalsIgnoreCase(bssid)
                || "00:00:00:00:00:00".equals(bssid);
    }

    /**
     * The first octet sits in the low byte, so 0x0101A8C0 is 192.168.1.1.
     */
    static boolean usableIpv4(int address) {
        return usableAddress(new byte[] {(byte) address, (byte) (address >> 8),
                (byte) (address >> 16), (byte) (address >> 24)});
    }

    static boolean usableAddress(byte[] address) {
        if (address.length == 4) {
            int first = address[0] & 0xff;
            return first != 0 && first != 127 && first < 224
                    && !(first == 169 && (address[1] & 0xff) == 254);
        }
        if (address.length != 16) return false;
        int first = address[0] & 0xff;
        if (first == 0xff || first == 0xfe && (address[1] & 0xc0) == 0x80) return false;
        for (int i = 0; i < 15; i++) {
            if (address[i] != 0) return true;
        }
        // All zero up to the last byte: :: or ::1.
        return address[15] != 0 && address[15] != 1;
    }

    static boolean identityUnavailable(int networkId, String ssid, String state,
            boolean connected) {
        return networkId < 0 && unknown(ssid) && (connected || "COMPLETED".equals(state));
    }

    /**
     * Null, empty and the framework's "<unknown ssid>" placeholder, bare or quoted.
     */
    private static boolean unknown(String ssid) {
        return ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(WifiRules.unquote(ssid));
    }
}
