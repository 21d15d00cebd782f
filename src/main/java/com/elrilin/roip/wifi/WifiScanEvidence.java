/*
 * Synchronized tally of scan-result broadcasts for one request, plus a helper that rates a scan
 * time against the request time.
 */
package com.elrilin.roip.wifi;

final class WifiScanEvidence {
    static final int INVALID = 0, CACHED = 1, FRESH = 2;

    private int broadcasts;
    private boolean requested, updated, failed;

    synchronized void requested() {
        requested = true;
    }

    /**
     * Broadcasts that arrive before requested() are ignored. The count stops at 4096, the success
     * and failure flags stay set once set, and notifyAll wakes pause.
     */
    synchronized void broadcast(boolean success) {
        if (!requested) return;
        if (broadcasts < 4_096) broadcasts++;
        updated |= success;
        failed |= !success;
        notifyAll();
    }

    synchronized int broadcasts() {
        return broadcasts;
    }

    synchronized boolean updated() {
        return updated;
    }

    synchronized boolean failed() {
        return failed;
    }

    synchronized void pause(long milliseconds) throws InterruptedException {
        wait(milliseconds);
    }

    /**
     * Any foreign results confirm the scan; otherwise only an INVALID timestamp together with a
     * successful broadcast does.
     */
    synchronized boolean confirmed(int freshness, int foreignResults) {
        return foreignResults > 0 || (freshness == INVALID && updated);
    }

    /**
     * Request at 100 and now at 120: a scan at 90 is CACHED, at 110 FRESH, and at 130 INVALID.
     */
    static int timestamp(long scanNanos, long requestNanos, long nowNanos) {
        if (scanNanos <= 0 || requestNanos <= 0 || nowNanos < requestNanos
                || scanNanos > nowNanos) {
            return INVALID;
        }
        return scanNanos < requestNanos ? CACHED : FRESH;
    }
}
