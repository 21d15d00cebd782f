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
     * Any fresh results confirm the scan; otherwise only an empty result list together with a
     * successful broadcast does.
     */
    synchronized boolean confirmed(int results, int freshResults) {
        return freshResults > 0 || (results == 0 && updated);
    }

    /**
     * Request at 100 and now at 120: a scan at 90 is CACHED, at 110 FRESH, and at 130 INVALID.
     */
    static int timestamp(long scanMicros, long requestMicros, long nowMicros) {
        if (scanMicros <= 0 || requestMicros <= 0 || nowMicros < requestMicros
                || scanMicros > nowMicros) {
            return INVALID;
        }
        return scanMicros < requestMicros ? CACHED : FRESH;
    }
}
