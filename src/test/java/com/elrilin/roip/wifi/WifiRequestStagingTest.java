/*
 * Checks two static parts of the staging code: the diagnostic string built from a failure, and the
 * refusals of bad paths and lengths. The diagnostic has the form
 * "ROIP_WIFI_STAGE_ERROR_V1:<kind>:<errno>". The kind comes from the failure's message when the
 * message is known, and otherwise from its type. The errno comes from an ErrnoException found in
 * the cause chain.
 */
package com.elrilin.roip.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.system.ErrnoException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiRequestStagingTest {
    /**
     * A request.json inside a directory named "roip-wifi-" plus 32 lowercase hex digits, the
     * directory shape that WifiRules.requestPath accepts.
     */
    private static final String PATH =
            "/data/local/tmp/roip-wifi-0123456789abcdef0123456789abcdef/request.json";

    @Test
    public void diagnosticCodesComeFromTheMessageTheTypeAndTheErrno() {
        // Errno 13 is read from the ErrnoException one cause below the IOException, and the
        // message selects PAYLOAD_WRITE.
        assertEquals("ROIP_WIFI_STAGE_ERROR_V1:PAYLOAD_WRITE:13", WifiRequestStaging.diagnostic(
                new IOException("Staging payload write failed", new ErrnoException("open", 13))));
        // A known message with no errno in its causes selects FRAME and reports 0.
        assertEquals("ROIP_WIFI_STAGE_ERROR_V1:FRAME:0", WifiRequestStaging.diagnostic(
                new IOException("Invalid staging token")));
        assertEquals("ROIP_WIFI_STAGE_ERROR_V1:IO:0",
                WifiRequestStaging.diagnostic(new IOException("disk on fire")));
        // A null failure still yields a full IO code rather than throwing.
        assertEquals("ROIP_WIFI_STAGE_ERROR_V1:IO:0", WifiRequestStaging.diagnostic(null));
        assertEquals("ROIP_WIFI_STAGE_ERROR_V1:DENIED:0",
                WifiRequestStaging.diagnostic(new SecurityException("no")));
        assertEquals("ROIP_WIFI_STAGE_ERROR_V1:RUNTIME:0",
                WifiRequestStaging.diagnostic(new NoSuchMethodError("lstat")));
        // errno outside 1..4095, and an ErrnoException deeper than three causes, give 0.
        assertEquals("ROIP_WIFI_STAGE_ERROR_V1:RECEIPT_WRITE:0", WifiRequestStaging.diagnostic(
                new IOException("Staging receipt write failed", new ErrnoException("x", 4096))));
        // Each loop pass adds one IOException, so the ErrnoException ends up as the fourth cause
        // and its 17 is not reported.
        Throwable deep = new ErrnoException("link", 17);
        for (int i = 0; i < 4; i++) {
            deep = new IOException("wrapped", deep);
        }
        assertEquals("ROIP_WIFI_STAGE_ERROR_V1:IO:0", WifiRequestStaging.diagnostic(deep));
    }

    /**
     * fail throws AssertionError, which is not an Exception, so an accepted call is not swallowed
     * by the catch. Any refusal must carry exactly the given message.
     */
    private static void refused(String message, Callable call) {
        try {
            call.run();
            fail("accepted");
        } catch (Exception failure) {
            assertEquals(message, failure.getMessage());
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions such as IOException.
     */
    private interface Callable {
        void run() throws Exception;
    }

    @Test
    public void stagingRefusesPathsAndLengthsBeforeTouchingFiles() {
        refused("Invalid staging path", () -> WifiRequestStaging.directory(null));
        // The flat ".json" form passes WifiRules.requestPath but is refused here, so directory
        // needs the "/request.json" form.
        refused("Invalid staging path", () -> WifiRequestStaging.directory(
                "/data/local/tmp/roip-wifi-0123456789abcdef0123456789abcdef.json"));
        // Swapping "0123" for "ABCD" puts uppercase hex in the name, which is refused.
        refused("Invalid staging path", () -> WifiRequestStaging.directory(
                PATH.replace("0123", "ABCD")));
        refused("Invalid staging path", () -> WifiRequestStaging.ready(PATH + ".ready"));
        // Both 0 and MAX_PAYLOAD + 1 lie outside the allowed length range. The empty stream means
        // nothing could be read even if the check came later.
        refused("Invalid staging length", () -> WifiRequestStaging.receive(
                new ByteArrayInputStream(new byte[0]), PATH, 0));
        refused("Invalid staging length", () -> WifiRequestStaging.receive(
                new ByteArrayInputStream(new byte[0]), PATH, WifiRequestStaging.MAX_PAYLOAD + 1));
    }
}
