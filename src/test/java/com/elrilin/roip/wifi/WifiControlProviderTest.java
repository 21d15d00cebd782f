/*
 * Runs WifiControlProvider under Robolectric with an app uid and the Wi-Fi feature present. It
 * calls the provider through the ContentResolver on a separate thread while the test thread acts
 * as the platform. The test thread starts WifiSessionService when asked on API 26 to 28, and a
 * callback changes the shadow Wi-Fi state while the call waits. The scan tests check freshness
 * filtering and ordering. The connect tests cover success, diagnostics, authentication errors, an
 * ignored sticky error and the inactivity recovery, and the last test covers refusals. SDK_INT is
 * overridden per test and restored in tearDown.
 */
package com.elrilin.roip.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app side: the control provider, executeForApplication and its foreground session, with the
 * test acting as Android (it starts WifiSessionService when the app asks for it).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiControlProviderTest {
    /**
     * Must match the authority registered for the provider in setUp.
     */
    private static final Uri CONTROL = Uri.parse("content://com.elrilin.roip.pocadmin.control");
    /**
     * One WPA2 network named Radio. The refusal test derives a bad request from it by removing the
     * SSID.
     */
    private static final String WPA2 = "{\"format\":\"roip-poc-wifi\",\"version\":1,\"networks\":"
            + "[{\"ssid\":\"Radio\",\"security\":\"wpa2\",\"password\":\"secret123\","
            + "\"hidden\":false}]}";

    private Application application;
    private WifiManager wifi;
    private int sdk;

    @Before
    public void setUp() {
        sdk = Build.VERSION.SDK_INT;
        application = RuntimeEnvironment.getApplication();
        // An application uid, as the admin app would run with.
        ShadowProcess.setUid(10_123);
        shadowOf(application.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_WIFI, true);
        wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        Robolectric.setupContentProvider(WifiControlProvider.class,
                "com.elrilin.roip.pocadmin.control");
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void api(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    /**
     * Builds a WPA2-PSK result on 2437 MHz. Both SSID and wifiSsid are filled, and the timestamp
     * is in microseconds since boot, like ScanResult.timestamp.
     */
    private static ScanResult result(String ssid, String bssid, int level, long timestamp) {
        ScanResult value = new ScanResult();
        value.SSID = ssid;
        value.wifiSsid = WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8));
        value.BSSID = bssid;
        value.capabilities = "[WPA2-PSK-CCMP][ESS]";
        value.frequency = 2_437;
        value.level = level;
        value.timestamp = timestamp;
        return value;
    }

    /**
     * Calls the provider on its own thread, as a binder thread would. On API 26 to 28 it plays the
     * platform: it starts the service that the app asked for, then, once the call has ended,
     * checks that the session stopped it again. during runs while the call is under way.
     */
    private JSONObject call(String method, String request, Runnable during) throws Exception {
        Bundle extras = new Bundle();
        if (request != null) extras.putString("request", request);
        // The call runs on its own thread so that the test thread stays free to start the service
        // and run during. The result is awaited for at most 20 seconds.
        FutureTask<Bundle> task = new FutureTask<>(() ->
                application.getContentResolver().call(CONTROL, method, null, extras));
        new Thread(task).start();
        boolean session = Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 28;
        if (session) {
            // Polls every 5 ms for up to 5 seconds for the start request.
            long limit = System.currentTimeMillis() + 5_000;
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) == null) {
                assertTrue("no session started", System.currentTimeMillis() < limit);
                Thread.sleep(5);
            }
            assertEquals(WifiSessionService.class.getName(), intent.getComponent().getClassName());
            // Creates the requested service from the recorded intent and delivers one start with
            // flags 0 and start id 1.
            Robolectric.buildService(WifiSessionService.class, intent).create().startCommand(0, 1);
        }
        if (during != null) during.run();
        Bundle bundle = task.get(20, TimeUnit.SECONDS);
        if (session) {
            // The stop request is only checked once the call has returned.
            assertNotNull("session not stopped", shadowOf(application).getNextStoppedService());
        }
        return new JSONObject(bundle.getString("result"));
    }

    private void scanReturnsFreshResultsStrongestFirst() throws Exception {
        // elapsedRealtime in milliseconds times 1000 gives the microsecond clock of the
        // timestamps. "Old" is stamped 1000 µs earlier than the other two.
        long now = SystemClock.elapsedRealtime() * 1_000L;
        shadowOf(wifi).setScanResults(Arrays.asList(
                result("Weak", "00:11:22:33:44:01", -80, now),
                result("Old", "00:11:22:33:44:02", -30, now - 1_000L),
                result("Strong", "00:11:22:33:44:AA", -40, now)));
        JSONObject answer = call("wifi-scan-v5", null, null);
        JSONArray networks = answer.getJSONArray("networks");
        // Old is dropped despite its -30 dBm. Strong at -40 comes ahead of Weak at -80, and the
        // diagnostics count 2 fresh results and 1 cached.
        assertEquals(2, networks.length());
        assertEquals("Strong", networks.getJSONObject(0).getString("ssid"));
        // The BSSID is reported in lower case.
        assertEquals("00:11:22:33:44:aa", networks.getJSONObject(0).getString("bssid"));
        assertEquals("wpa2", networks.getJSONObject(0).getString("security"));
        assertEquals("Weak", networks.getJSONObject(1).getString("ssid"));
        JSONObject diagnostics = answer.getJSONObject("scan_diagnostics");
        assertEquals(2, diagnostics.getInt("fresh_results"));
        assertEquals(1, diagnostics.getInt("cached_results"));
        assertEquals("helper", diagnostics.getString("backend"));

        // The unversioned scan method leaves out scan_diagnostics.
        assertFalse(call("wifi-scan", null, null).has("scan_diagnostics"));
    }

    @Test
    public void scanOnApi28AndApi25() throws Exception {
        api(28);
        scanReturnsFreshResultsStrongestFirst();
        api(25);
        scanReturnsFreshResultsStrongestFirst();
        // At API 25 the call does not wait for a session, and no start request is recorded.
        assertNull("no session below API 26", shadowOf(application).getNextStartedService());
    }

    /**
     * Shows the saved network connected with an address once the app has asked for it.
     */
    private final Runnable connectsWhenEnabled = () -> {
        // Waits until the app has enabled a network, then reports that id as connected to Radio
        // with state COMPLETED and address 192.168.7.20. It also marks the Wi-Fi NetworkInfo
        // connected.
        int id = awaitEnabledNetwork();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(id);
        shadowOf(info).setSSID("Radio");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("192.168.7.20"));
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) application.getSystemService(
                Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    };

    /**
     * Polls every 5 ms for up to 10 seconds, then returns the network id, the first half of the
     * last enableNetwork pair.
     */
    private int awaitEnabledNetwork() {
        long limit = System.currentTimeMillis() + 10_000;
        while (shadowOf(wifi).getLastEnabledNetwork() == null) {
            assertTrue("network never enabled", System.currentTimeMillis() < limit);
            try {
                Thread.sleep(5);
            } catch (InterruptedException failure) {
                throw new AssertionError(failure);
            }
        }
        return shadowOf(wifi).getLastEnabledNetwork().first;
    }

    private void connectSavesAndConnects() throws Exception {
        JSONObject answer = call("wifi-connect", WPA2, connectsWhenEnabled);
        assertEquals(answer.toString(), "connected", answer.getString("status"));
        int id = answer.getInt("network_id");
        // The saved entry keeps the SSID in its quoted form.
        assertEquals("\"Radio\"", shadowOf(wifi).getWifiConfiguration(id).SSID);
        assertTrue(shadowOf(wifi).isNetworkEnabled(id));
        // The unversioned connect method leaves out connect_diagnostics.
        assertFalse(answer.has("connect_diagnostics"));
    }

    @Test
    public void connectOnApi28() throws Exception {
        api(28);
        connectSavesAndConnects();
    }

    @Test
    public void connectOnApi25() throws Exception {
        api(25);
        connectSavesAndConnects();
        // Only API 25 is checked for a saved configuration list.
        assertTrue("API 25 writes the saved list", shadowOf(wifi).wasConfigurationSaved());
    }

    @Test
    public void connectDiagnosticsComeOnlyWithVersionedMethods() throws Exception {
        api(28);
        // The v5 method reports the stage reached, whether the save was confirmed, the address and
        // the last supplicant state.
        JSONObject answer = call("wifi-connect-v5", WPA2, connectsWhenEnabled);
        JSONObject diagnostics = answer.getJSONObject("connect_diagnostics");
        assertEquals("complete", diagnostics.getString("stage"));
        assertTrue(diagnostics.getBoolean("saved_confirmed"));
        assertTrue(diagnostics.getBoolean("address_available"));
        assertEquals("COMPLETED", diagnostics.getString("supplicant"));
    }

    @Test
    public void authenticationErrorAfterTheRequestFailsTheConnect() throws Exception {
        api(28);
        // The error is broadcast only after the network has been enabled, so it falls after the
        // request. The v4 method also carries diagnostics, and they show the error.
        JSONObject answer = call("wifi-connect-v4", WPA2, () -> {
            awaitEnabledNetwork();
            application.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR,
                            WifiManager.ERROR_AUTHENTICATING));
        });
        assertEquals("AUTHENTICATION_FAILED", answer.getString("code"));
        assertTrue(answer.getJSONObject("connect_diagnostics")
                .getBoolean("authentication_error"));
    }

    /**
     * Android hands a newly registered receiver the last sticky supplicant broadcast, after the
     * registration returns; an error in it belongs to an earlier attempt.
     */
    @Test
    public void stickyAuthenticationErrorOfAnEarlierAttemptIsIgnored() throws Exception {
        api(28);
        JSONObject answer = call("wifi-connect-v4", WPA2, () -> {
            awaitEnabledNetwork();
            Intent sticky = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
            // Takes the first registered receiver and gives it a pending result whose sticky flag,
            // the sixth argument, is true. This makes the error below look like the initial sticky
            // broadcast.
            BroadcastReceiver receiver =
                    shadowOf(application).getRegisteredReceivers().get(0).broadcastReceiver;
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null,
                    BroadcastReceiver.PendingResult.TYPE_REGISTERED, false, true, null, 0, 0));
            receiver.onReceive(application, sticky);
            // Long enough for the connect loop to poll between the two.
            try {
                Thread.sleep(600);
            } catch (InterruptedException failure) {
                throw new AssertionError(failure);
            }
            connectsWhenEnabled.run();
        });
        // The sticky error is ignored, so the connect still succeeds once the network appears.
        assertEquals(answer.toString(), "connected", answer.getString("status"));
    }

    @Test
    public void idleSupplicantEndsInactiveAfterOneRecovery() throws Exception {
        api(28);
        // Reports no network id and a DISCONNECTED supplicant for the whole call.
        WifiInfo idle = ShadowWifiInfo.newInstance();
        shadowOf(idle).setNetworkId(-1);
        shadowOf(idle).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(idle);
        JSONObject answer = call("wifi-connect-v5", WPA2, () -> {
            awaitEnabledNetwork();
            // The connect waits on SystemClock deadlines, which move only when the test moves
            // them, as the main thread.
            for (int step = 0; step < 70; step++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException failure) {
                    throw new AssertionError(failure);
                }
            }
        });
        assertEquals(answer.toString(), "CONNECT_INACTIVE", answer.getString("code"));
        JSONObject diagnostics = answer.getJSONObject("connect_diagnostics");
        assertTrue(diagnostics.getBoolean("recovery_attempted"));
        // Both recovery calls are recorded as returning 1, and the attempt still ends in the wait
        // stage.
        assertEquals(1, diagnostics.getInt("recovery_enable_result"));
        assertEquals(1, diagnostics.getInt("recovery_reconnect_result"));
        assertEquals("wait", diagnostics.getString("stage"));
    }

    @Test
    public void refusedRequestsAndLevels() throws Exception {
        api(28);
        // Removing "Radio" leaves an empty SSID, answered INVALID_CREDENTIALS with schema_version
        // 1. An empty object is answered INVALID_REQUEST.
        JSONObject answer = call("wifi-connect", WPA2.replace("Radio", ""), null);
        assertEquals("INVALID_CREDENTIALS", answer.getString("code"));
        assertEquals(1, answer.getInt("schema_version"));
        assertEquals("INVALID_REQUEST", call("wifi-connect", "{}", null).getString("code"));
        // "erase" is not in the command list, so the call falls through to ContentProvider.call,
        // whose default returns null.
        assertNull(application.getContentResolver().call(CONTROL, "wifi-erase", null, null));

        api(29);
        // From API 29 the app side refuses even a scan.
        assertEquals("ANDROID_UNSUPPORTED", call("wifi-scan", null, null).getString("code"));
    }
}
