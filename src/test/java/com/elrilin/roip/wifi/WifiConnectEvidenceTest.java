/*
 * Exercises WifiConnectEvidence directly with plain JUnit. The cases cover observe sequences for
 * the state log and the seen flags, confirmation against configuration snapshots, and the order
 * rule between requested and authentication errors. They also cover the inactivity window and the
 * single recovery claim, then the static SSID, BSSID, identity and address helpers. Each case uses
 * a fresh object, since the flags that observe, requested, authenticationError and
 * otherIdentityObserved set are never cleared.
 */
package com.elrilin.roip.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class WifiConnectEvidenceTest {
    @Test
    public void observeRecordsChangedStatesAndWhatWasSeen() {
        WifiConnectEvidence evidence = new WifiConnectEvidence();
        // The repeated SCANNING is logged once but still counts as a second poll. targetSeen stays
        // false because it needs networkAssigned and currentSsid in the same poll.
        evidence.observe(false, true, "SCANNING", false, false, 0);
        evidence.observe(false, true, "SCANNING", false, false, 250);
        assertFalse(evidence.targetSeen());
        // An assigned network in a handshake state is enough for association. currentSsid false
        // keeps targetSeen false.
        evidence.observe(true, false, "ASSOCIATING", false, false, 500);
        assertTrue(evidence.associationSeen());
        assertFalse(evidence.targetSeen());
        evidence.observe(true, true, "COMPLETED", true, true, 750);
        assertTrue(evidence.targetSeen());
        assertEquals("[\"SCANNING\",\"ASSOCIATING\",\"COMPLETED\"]",
                evidence.supplicantStates.toString());
        // Four observe calls give four polls, though only three distinct states were logged.
        assertEquals(4, evidence.polls);
        assertEquals("COMPLETED", evidence.supplicant);
        assertTrue(evidence.addressAvailable);

        WifiConnectEvidence unassigned = new WifiConnectEvidence();
        // COMPLETED with no assigned network does not count as association.
        unassigned.observe(false, false, "COMPLETED", true, false, 0);
        assertFalse(unassigned.associationSeen());
        // Each alternating state differs from the one before it, so the first COMPLETED plus 40
        // more would log 41 entries. The cap stops the log at 32.
        for (int i = 0; i < 40; i++) {
            unassigned.observe(false, false, i % 2 == 0 ? "SCANNING" : "DISCONNECTED", false,
                    false, i);
        }
        assertEquals(32, unassigned.supplicantStates.length());
    }

    @Test
    public void confirmationNeedsACompletePollAndAnEnabledEntry() {
        WifiConnectEvidence evidence = new WifiConnectEvidence();
        // Status 2 with selection 0 passes the snapshot check, but no poll has reported a complete
        // address yet.
        evidence.configuration(2, 0, 0);
        assertFalse(evidence.confirmed());
        evidence.observe(true, true, "COMPLETED", true, true, 0);
        assertTrue(evidence.confirmed());
        // -1 values, meaning not read, also pass.
        evidence.configuration(-1, -1, -1);
        assertTrue(evidence.confirmed());
        // Status 1 equals WifiConfiguration.Status.DISABLED, so confirmation fails even after a
        // complete poll.
        evidence.configuration(1, 0, 0);
        assertFalse("status DISABLED", evidence.confirmed());
        // Any selection status other than -1 or 0 fails, whatever the disable reason.
        evidence.configuration(2, 1, 5);
        assertFalse("selection disabled", evidence.confirmed());
    }

    @Test
    public void authenticationErrorsCountOnlyAfterTheRequest() {
        WifiConnectEvidence evidence = new WifiConnectEvidence();
        evidence.authenticationError();
        assertFalse(evidence.authenticationFailed());
        evidence.requested();
        evidence.authenticationError();
        assertTrue(evidence.authenticationFailed());
    }

    @Test
    public void inactivityAndTheOneRecovery() {
        WifiConnectEvidence evidence = new WifiConnectEvidence();
        evidence.observe(false, false, "DISCONNECTED", false, false, 0);
        // inactive needs requested, even 20 seconds in.
        assertFalse("not requested", evidence.inactive(20_000));
        evidence.requested();
        // The 15-second bound is inclusive: 14 999 ms is not inactive, 15 000 ms is.
        assertFalse(evidence.inactive(14_999));
        assertTrue(evidence.inactive(15_000));
        // configStatus is still -1 from construction, and a negative status blocks the claim.
        assertFalse("saved entry not found", evidence.claimRecovery(28, 15_000));
        evidence.configuration(2, 0, 0);
        // Levels above 28 never get a recovery.
        assertFalse(evidence.claimRecovery(29, 15_000));
        assertTrue(evidence.claimRecovery(28, 15_000));
        assertTrue(evidence.recoveryAttempted);
        // recoveryAttempted is now set, so a later claim is refused even though the other
        // conditions still hold.
        assertFalse("only once", evidence.claimRecovery(28, 16_000));

        WifiConnectEvidence failed = new WifiConnectEvidence();
        failed.requested();
        failed.configuration(2, 0, 0);
        // The error comes after requested, so it counts and blocks recovery even though every
        // other condition is met.
        failed.authenticationError();
        assertFalse(failed.claimRecovery(28, 20_000));

        WifiConnectEvidence busy = new WifiConnectEvidence();
        busy.requested();
        // AUTHENTICATING without an assigned network leaves associationSeen false, but it is not
        // an idle state. The next DISCONNECTED makes the last state idle.
        busy.observe(false, false, "AUTHENTICATING", false, false, 0);
        assertFalse("last state not idle", busy.inactive(20_000));
        busy.observe(false, false, "DISCONNECTED", false, false, 0);
        assertTrue(busy.inactive(20_000));
        busy.otherIdentityObserved();
        assertFalse(busy.inactive(20_000));

        WifiConnectEvidence associated = new WifiConnectEvidence();
        associated.requested();
        // ASSOCIATED on the assigned network sets associationSeen for good, so returning to
        // DISCONNECTED is still not inactive.
        associated.observe(true, false, "ASSOCIATED", false, false, 0);
        associated.observe(true, false, "DISCONNECTED", false, false, 0);
        assertFalse(associated.inactive(20_000));
    }

    @Test
    public void ssidAndBssidRules() {
        // The stored form is quoted. storedSsidMatches accepts only that quoted form, while
        // connectionSsidMatches accepts a reported SSID either bare or quoted.
        assertEquals("\"Radio\"", WifiConnectEvidence.configurationSsid("Radio"));
        assertTrue(WifiConnectEvidence.storedSsidMatches("\"Radio\"", "Radio"));
        assertFalse(WifiConnectEvidence.storedSsidMatches("Radio", "Radio"));
        assertTrue(WifiConnectEvidence.connectionSsidMatches("\"Radio\"", "Radio"));
        assertTrue(WifiConnectEvidence.connectionSsidMatches("Radio", "Radio"));
        assertFalse(WifiConnectEvidence.connectionSsidMatches("\"Radio2\"", "Radio"));
        assertFalse(WifiConnectEvidence.connectionSsidMatches(null, "Radio"));
        // The placeholder never matches, even when the desired SSID is that same text.
        assertFalse(WifiConnectEvidence.connectionSsidMatches("\"<unknown ssid>\"",
                "<unknown ssid>"));

        // A specific BSSID becomes null. Unrestricted values such as "any" are passed on
        // unchanged.
        assertNull(WifiConnectEvidence.configurationBssid("00:11:22:33:44:55"));
        assertEquals("any", WifiConnectEvidence.configurationBssid("any"));
        assertTrue(WifiConnectEvidence.unrestrictedBssid(null));
        assertTrue(WifiConnectEvidence.unrestrictedBssid(""));
        assertTrue(WifiConnectEvidence.unrestrictedBssid("ANY"));
        assertTrue(WifiConnectEvidence.unrestrictedBssid("00:00:00:00:00:00"));
        // Only all zeros counts as unrestricted, so a nonzero octet is a real restriction.
        assertFalse(WifiConnectEvidence.unrestrictedBssid("02:00:00:00:00:00"));

        // All three must hold: a negative id, an unknown SSID, and either connected or COMPLETED.
        assertTrue(WifiConnectEvidence.identityUnavailable(-1, "<unknown ssid>", "UNKNOWN",
                true));
        assertTrue(WifiConnectEvidence.identityUnavailable(-1, "", "COMPLETED", false));
        // A null SSID alone is not enough when the state is SCANNING and the network is not
        // connected.
        assertFalse(WifiConnectEvidence.identityUnavailable(-1, null, "SCANNING", false));
        assertFalse(WifiConnectEvidence.identityUnavailable(-1, "\"Other\"", "COMPLETED",
                true));
        assertFalse(WifiConnectEvidence.identityUnavailable(3, null, "COMPLETED", true));
    }

    /**
     * Address literals are parsed into 4 or 16 raw bytes for usableAddress.
     */
    private static boolean usable(String address) throws Exception {
        return WifiConnectEvidence.usableAddress(InetAddress.getByName(address).getAddress());
    }

    @Test
    public void addressRules() throws Exception {
        assertTrue(WifiConnectEvidence.usableIpv4(0x0107A8C0));
        assertFalse(WifiConnectEvidence.usableIpv4(0x0100007F));
        assertFalse(WifiConnectEvidence.usableIpv4(0x0A00FEA9));
        assertTrue(WifiConnectEvidence.usableIpv4(0x0A00FDA9));
        assertFalse(WifiConnectEvidence.usableIpv4(0x010000E0));
        assertFalse(WifiConnectEvidence.usableIpv4(0));

        assertTrue(usable("10.1.2.3"));
        // 223 is the highest first octet that is allowed.
        assertTrue(usable("223.255.255.255"));
        assertFalse(usable("0.1.2.3"));
        assertTrue(usable("2001:db8::1"));
        // For fec0 the second byte masked with 0xc0 gives 0xc0, not 0x80, so it is not treated as
        // fe80::/10. For febf, 0xbf masked gives 0x80, so it is rejected.
        assertTrue(usable("fec0::1"));
        assertFalse(usable("::"));
        assertFalse(usable("::1"));
        assertFalse(usable("fe80::1"));
        assertFalse(usable("febf::1"));
        // A first byte of 0xff is multicast and is always refused.
        assertFalse(usable("ff02::1"));
        // Six bytes is neither 4 nor 16, so the address is refused.
        assertFalse(WifiConnectEvidence.usableAddress(new byte[6]));
    }
}
