/*
 * Checks WifiScanEvidence, which records whether a scan was requested and counts the scan
 * broadcasts that follow. It keeps separate flags for broadcasts that report updated results and
 * for those that do not. It also rates a result timestamp against the request time and the current
 * time, and combines that rating with the count of results to decide whether a scan is confirmed.
 */
package com.elrilin.roip.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WifiScanEvidenceTest {
    @Test
    public void broadcastsCountOnlyAfterTheRequest() {
        WifiScanEvidence evidence = new WifiScanEvidence();
        // A broadcast before requested() is ignored, so it neither counts nor sets updated.
        evidence.broadcast(true);
        assertEquals(0, evidence.broadcasts());
        assertFalse(evidence.updated());
        evidence.requested();
        // After the request, one false and one true broadcast give a count of 2 and set both
        // updated and failed.
        evidence.broadcast(false);
        evidence.broadcast(true);
        assertEquals(2, evidence.broadcasts());
        assertTrue(evidence.updated());
        assertTrue(evidence.failed());
    }

    @Test
    public void confirmationNeedsFreshResultsOrAnUpdatedEmptyList() {
        WifiScanEvidence evidence = new WifiScanEvidence();
        // Fresh results with one entry confirm even without a request, while an invalid empty list
        // does not.
        assertTrue(evidence.confirmed(WifiScanEvidence.FRESH, 1));
        assertFalse(evidence.confirmed(WifiScanEvidence.INVALID, 0));
        evidence.requested();
        evidence.broadcast(true);
        // After an updated broadcast, an empty list with an invalid timestamp confirms, but a
        // cached one still does not.
        assertTrue(evidence.confirmed(WifiScanEvidence.INVALID, 0));
        assertFalse(evidence.confirmed(WifiScanEvidence.CACHED, 0));
    }

    @Test
    public void timestampsAreRatedAgainstTheRequest() {
        // The arguments are (result, request, now): a result before the request is CACHED, and one
        // from request to now inclusive is FRESH.
        assertEquals(WifiScanEvidence.CACHED, WifiScanEvidence.timestamp(90, 100, 120));
        assertEquals(WifiScanEvidence.FRESH, WifiScanEvidence.timestamp(100, 100, 120));
        assertEquals(WifiScanEvidence.FRESH, WifiScanEvidence.timestamp(120, 100, 120));
        // A result after now, a zero result, a zero request, or now earlier than the request all
        // give INVALID.
        assertEquals(WifiScanEvidence.INVALID, WifiScanEvidence.timestamp(130, 100, 120));
        assertEquals(WifiScanEvidence.INVALID, WifiScanEvidence.timestamp(0, 100, 120));
        assertEquals(WifiScanEvidence.INVALID, WifiScanEvidence.timestamp(90, 0, 120));
        assertEquals(WifiScanEvidence.INVALID, WifiScanEvidence.timestamp(90, 100, 95));
    }
}
