/*
 * Drives WifiBridge.main the way app_process would run it, after setting the process uid and the
 * reported API level. Output goes to a captured stdout, and System.exit is turned into a thrown
 * Exit. run packs the exit status and the trimmed output into one string. code also requires
 * status 0, the "ROIP_WIFI_V1 " prefix and a JSON answer, then returns its code field. The tests
 * cover refusals by command, argument count, uid, level and path, and the staging error lines
 * either side of API 23.
 */
package com.elrilin.roip.wifi;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * The command line, run as app_process would: output on stdout, then System.exit, which a
 * security manager turns into an exception here.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiBridgeMainTest {
    /**
     * The real SDK_INT, kept so tearDown can put back the value that each run overwrites.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    /**
     * It extends SecurityException, which is unchecked, so checkExit can throw it out through main
     * without any declaration and still carry the exit status.
     */
    private static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Returns the exit status followed by what was printed.
     */
    @SuppressWarnings("removal")
    private static String run(int uid, int api, String... arguments) {
        ShadowProcess.setUid(uid);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
        PrintStream out = System.out;
        SecurityManager manager = System.getSecurityManager();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        // checkPermission is left empty so that installing this manager and restoring the previous
        // one are both allowed. Only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        // Stays -1 when main returns without calling System.exit, so such a run reads as "-1 ..."
        // in the result.
        int status = -1;
        try {
            WifiBridge.main(arguments);
        } catch (Exit exit) {
            status = exit.status;
        } finally {
            System.setSecurityManager(manager);
            System.setOut(out);
        }
        // For example, an exit with status 1 after printing "X" and a newline gives "1 X".
        return status + " " + printed.toString(StandardCharsets.UTF_8).trim();
    }

    private static String code(int uid, int api, String... arguments) throws Exception {
        String result = run(uid, api, arguments);
        String prefix = "0 ROIP_WIFI_V1 ";
        assertEquals(prefix, result.substring(0, prefix.length()));
        JSONObject answer = new JSONObject(result.substring(prefix.length()));
        // Fixes the order of the answer's fields as well: status must be the second name that the
        // parsed object reports.
        assertEquals("status", answer.names().getString(1));
        return answer.getString("code");
    }

    @Test
    public void commandLineAnswersOneLineForRefusedCalls() throws Exception {
        // "wipe" is not a command, and "scan extra" has one argument too many. Uid 10123 is an app
        // uid, refused as UNAUTHORIZED even where uid 2000 gets through.
        assertEquals("INVALID_COMMAND", code(2000, 28, "wipe"));
        assertEquals("INVALID_COMMAND", code(2000, 28, "scan", "extra"));
        assertEquals("UNAUTHORIZED", code(10_123, 28, "scan"));
        // From API 29 root is refused too: the shell user alone may act.
        assertEquals("WIFI_IDENTITY_FAILED", code(0, 30, "scan"));
        // Neither request path is accepted, whether it comes from the shell uid on API 28 or from
        // root. Both are still answered on stdout with exit status 0.
        assertEquals("INVALID_REQUEST_PATH",
                code(2000, 28, "connect", "/data/local/tmp/roip-wifi-request.json"));
        assertEquals("INVALID_REQUEST_PATH",
                code(0, 28, "connect", "/sdcard/roip-wifi-" + "0".repeat(32) + ".json"));
    }

    @Test
    public void stagingRunsOnlyOnApi23AndEarlier() {
        // Every case here ends with exit status 1 and a single error line. Only the second call,
        // on API 23 with a different path, is answered PATH.
        String path = "/data/local/tmp/roip-wifi-" + "a".repeat(32) + "/request.json";
        assertEquals("1 ROIP_WIFI_STAGE_ERROR_V1:IO:0", run(2000, 24, "stage-status", path));
        assertEquals("1 ROIP_WIFI_STAGE_ERROR_V1:PATH:0",
                run(2000, 23, "stage-status", "/data/local/tmp/request.json"));
        // With no path argument, or from an app uid, the answer is IO rather than PATH.
        assertEquals("1 ROIP_WIFI_STAGE_ERROR_V1:IO:0", run(2000, 23, "stage-status"));
        assertEquals("1 ROIP_WIFI_STAGE_ERROR_V1:IO:0", run(10_123, 23, "stage-status", path));
    }
}
