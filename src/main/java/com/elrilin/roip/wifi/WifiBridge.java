/*
 * Runs one Wi-Fi operation, either a scan or a save-and-connect, and reports the outcome as a
 * single JSON object that always starts with schema_version 1. It is entered from the command line
 * through main, which checks the caller's uid and reads and deletes a request file, or from an app
 * through executeForApplication. Both entry points reach execute, which builds an instance around
 * a Context and runs scan() or connect(). Failures travel as Failure exceptions that carry a
 * protocol code and optional diagnostics, and error() turns them into an error envelope. Broadcast
 * receivers run on a private HandlerThread while the calling thread polls, and both are released
 * in finally blocks.
 */
package com.elrilin.roip.wifi;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instances are created only inside execute, through the private constructor, so every public path
 * goes through the static entry points. An instance holds one Context and the Wi-Fi and
 * connectivity managers taken from it, and they stay fixed for the single operation it runs.
 */
public final class WifiBridge {

    /**
     * Looks up a public no-argument method by name, which also finds inherited methods, and calls
     * it on the receiver. Passing a null receiver is how static methods are called. Lookup and
     * invocation errors propagate unchanged, and callers either map them to a failure code or
     * treat them as unknown values.
     */
    private static Object invoke(Class<?> type, String name, Object receiver) throws Exception {
        Method method = type.getMethod(name);
        method.setAccessible(true);
        return method.invoke(receiver);
    }

    /**
     * Accepts only uid 2000 (the Android shell user) or 0 (root). From API 29 the rule narrows, so
     * both the real and effective uid must be 2000. For example, root on API 30 passes the first
     * check but fails the second with WIFI_IDENTITY_FAILED.
     */
    private static void requireShellIdentity() throws Failure {
        int uid = Process.myUid();
        if (uid != 2000 && uid != 0) {
            throw new Failure("UNAUTHORIZED");
        }
        if (Build.VERSION.SDK_INT >= 29 &&
                (uid != 2000 || Os.geteuid() != 2000)) {
            throw new Failure("WIFI_IDENTITY_FAILED");
        }
    }

    /**
     * Builds the Context used by the shell backend. It checks the caller's identity, makes sure
     * the thread has a looper, and creates the framework's system context through reflection on
     * ActivityThread. It refuses any user other than 0, then hands everything to
     * ShellContextFactory for the shell package.
     */
    private static Context shellContext() throws Exception {
        requireShellIdentity();
        // prepareMainLooper throws if the main looper already exists, so it is called only when
        // this thread has no looper yet.
        if (Looper.myLooper() == null) {
            Looper.prepareMainLooper();
        }
        Class<?> threadClass = Class.forName("android.app.ActivityThread");
        // systemMain is static, so the receiver is null. Its result is then the receiver for
        // getSystemContext.
        Object activityThread = invoke(threadClass, "systemMain", null);
        Object value = invoke(threadClass, "getSystemContext", activityThread);
        if (!(value instanceof Context)) {
            throw new Failure("BACKEND_UNAVAILABLE");
        }
        Context base = (Context) value;
        // getUserId is reached reflectively. A result that is not an Integer is treated the same
        // as a non-zero user and rejected.
        Object userId = invoke(Context.class, "getUserId", base);
        if (!(userId instanceof Integer) || (Integer) userId != 0) {
            throw new Failure("USER_UNSUPPORTED");
        }
        try {
            return ShellContextFactory.create(
                    base, activityThread, threadClass, SHELL_PACKAGE);
        } catch (
        Exception | LinkageError ignored) {
            // Any exception or linkage error while creating the shell context becomes one code, so
            // the caller never sees the framework's own exception.
            throw new Failure("SHELL_CONTEXT_INVALID");
        }
    }

    /**
     * Upper bound of 65,536 for the size of a request file, both in bytes and in characters. The
     * legacy helper's response may be four times as long, which is 262,144 characters.
     */
    private static final int MAX_REQUEST = 65_536;
    /**
     * At most 256 networks are returned per scan. MAX_SCAN * 16, which is 4,096, is also the clamp
     * for every result count written into the diagnostics.
     */
    private static final int MAX_SCAN = 256;
    private static final String SHELL_PACKAGE = "com.android.shell";
    private final Context context;
    private final WifiManager wifi;
    private final ConnectivityManager connectivity;

    /**
     * Error code that crosses the protocol boundary. The code string is also the exception
     * message. scan() and connect() attach diagnostics before they rethrow, and error() copies any
     * that are set into the response.
     */
    private static final class Failure extends Exception {

        private static final long serialVersionUID = 1L;
        final String code;
        /**
         * Diagnostics are transient, so they take no part in Java serialization of the exception.
         * They stay null unless the failing operation filled them.
         */
        transient JSONObject scanDiagnostics;
        transient JSONObject scanServiceDiagnostics;
        transient JSONObject connectDiagnostics;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * Request values after validation by request(). The security string is one of the names that
     * security(WifiConfiguration) produces, so the two can be compared with equals.
     */
    private static final class Profile {

        final String ssid;
        final String security;
        final String password;
        final boolean hidden;

        Profile(String ssid, String security, String password, boolean hidden) {
            this.ssid = ssid;
            this.security = security;
            this.password = password;
            this.hidden = hidden;
        }
    }

    /**
     * Fails with NO_WIFI_HARDWARE before any service is looked up. Both managers must exist, so
     * the other methods never check them for null.
     */
    private WifiBridge(Context context) throws Failure {
        this.context = context;
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_WIFI)) {
            throw new Failure("NO_WIFI_HARDWARE");
        }
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifi == null || connectivity == null) {
            throw new Failure("WIFI_SERVICE_UNAVAILABLE");
        }
    }

    /**
     * Returns at once when Wi-Fi is already on. Otherwise it asks for Wi-Fi to be enabled and
     * polls every 150 ms. The wait ends at whichever comes first, the caller's deadline or 8
     * seconds from now, so a deadline that has already passed gives WIFI_ENABLE_TIMEOUT without
     * any polling.
     */
    private void enable(long deadline) throws Exception {
        if (wifi.isWifiEnabled()) {
            return;
        }
        if (!wifi.setWifiEnabled(true)) {
            throw new Failure("WIFI_ENABLE_DENIED");
        }
        deadline = Math.min(deadline, SystemClock.elapsedRealtime() + 8_000);
        while (SystemClock.elapsedRealtime() < deadline) {
            if (wifi.isWifiEnabled()) {
                return;
            }
            Thread.sleep(150);
        }
        throw new Failure("WIFI_ENABLE_TIMEOUT");
    }

    /**
     * Every success and error response is built on this object, so schema_version is always the
     * first key that is set.
     */
    private static JSONObject envelope() throws JSONException {
        return new JSONObject().put("schema_version", 1);
    }

    /**
     * Reads the location master switch through LocationManager on API 28 and later, and through
     * the secure LOCATION_MODE setting before that. A RuntimeException counts as enabled, so a
     * state that cannot be read never produces LOCATION_DISABLED, and callers report their scan or
     * permission code instead.
     */
    private boolean locationEnabled() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                LocationManager manager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                return manager != null && manager.isLocationEnabled();
            }
            return Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF)
                    != Settings.Secure.LOCATION_MODE_OFF;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Registers a receiver and returns a handle that unregisters it. For an app uid the Handler
     * makes onReceive run on the caller's HandlerThread. API 33 and later requires the export flag
     * to be stated explicitly. Shell and root uids go through ShellAccess.listen instead, which
     * receives only the context, receiver and filter.
     */
    private AutoCloseable register(
            BroadcastReceiver receiver,
            IntentFilter filter,
            Handler handler) throws Exception {
        int uid = Process.myUid();
        if (uid != 2000 && uid != 0) {
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, null, handler,
                        Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter, null, handler);
            }
            return () -> context.unregisterReceiver(receiver);
        }
        return ShellAccess.listen(context, receiver, filter);
    }

    /**
     * Returns true, false, or JSONObject.NULL when the answer cannot be determined. The context's
     * package and op package must both equal the package expected for this uid.
     * AppOpsManager.checkPackage then throws SecurityException if that package does not belong to
     * the uid, and that is reported as false.
     */
    private Object identityMatches() {
        try {
            int uid = Process.myUid();
            String expected =
                    uid == 2000 || uid == 0
                            ? SHELL_PACKAGE
                            : "com.elrilin.roip.pocadmin";
            // The op package is the name that app-op checks are attributed to. It can differ from
            // getPackageName, which is why both are compared.
            String opPackage = (String) invoke(
                    Context.class, "getOpPackageName", context);
            if (!expected.equals(context.getPackageName()) ||
                    !expected.equals(opPackage)) {
                return false;
            }
            AppOpsManager manager =
                    (AppOpsManager) context.getSystemService(
                            Context.APP_OPS_SERVICE);
            if (manager == null) {
                // A missing AppOpsManager means ownership could not be checked, which is different
                // from a mismatch.
                return JSONObject.NULL;
            }
            manager.checkPackage(uid, opPackage);
            return true;
        } catch (SecurityException ignored) {
            return false;
        } catch (
        Exception | LinkageError ignored) {
            return JSONObject.NULL;
        }
    }

    /**
     * Returns a Boolean when the permission check succeeds, and JSONObject.NULL if the check
     * itself throws. It checks this process's pid and uid.
     */
    private Object permission(String value) {
        try {
            return context.checkPermission(
                    value, Process.myPid(), Process.myUid()) ==
                    PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException ignored) {
            return JSONObject.NULL;
        }
    }

    /**
     * Returns the raw app-op mode only when it falls between MODE_ALLOWED (0) and MODE_FOREGROUND
     * (4), for example 1 for MODE_IGNORED. A missing manager, an out-of-range mode or any error
     * all collapse to -1.
     */
    private int appOp(String operation) {
        try {
            AppOpsManager manager =
                    (AppOpsManager) context.getSystemService(
                            Context.APP_OPS_SERVICE);
            String opPackage = (String) invoke(Context.class,
                    "getOpPackageName", context);
            int result = manager == null
                    ? -1
                    : manager.checkOpNoThrow(
                            operation, Process.myUid(), opPackage);
            return result >= AppOpsManager.MODE_ALLOWED
                    && result <= AppOpsManager.MODE_FOREGROUND
                    ? result : -1;
        } catch (
        Exception | LinkageError ignored) {
            return -1;
        }
    }

    /**
     * Device idle mode does not exist before API 23, so false is reported there without a query.
     * JSONObject.NULL means the state could not be read.
     */
    private Object deviceIdle() {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        try {
            PowerManager manager =
                    (PowerManager) context.getSystemService(
                            Context.POWER_SERVICE);
            return manager == null
                    ? JSONObject.NULL
                    : manager.isDeviceIdleMode();
        } catch (RuntimeException ignored) {
            return JSONObject.NULL;
        }
    }

    /**
     * Builds a snapshot for scan troubleshooting in which every value is bounded or nullable.
     * wifi_state is kept only between DISABLING (0) and UNKNOWN (4), result counts are clamped to
     * 4,096, and elapsed_ms to 0..60,000. Location is read again here without locationEnabled's
     * default of true, so a state that cannot be read appears as null.
     */
    private JSONObject scanDiagnostics(
            long started,
            WifiScanEvidence evidence,
            boolean accepted,
            int fresh,
            int cached,
            int invalid,
            String read) throws JSONException {
        // -1 stays in place when getWifiState throws, and the range check below turns it into -1
        // as well.
        int state = -1;
        try {
            state = wifi.getWifiState();
        } catch (RuntimeException ignored) {
        }
        Object location = JSONObject.NULL;
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                LocationManager manager =
                        (LocationManager) context.getSystemService(
                                Context.LOCATION_SERVICE);
                if (manager != null) {
                    location = manager.isLocationEnabled();
                }
            } else {
                location = Settings.Secure.getInt(
                        context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE,
                        Settings.Secure.LOCATION_MODE_OFF)
                        != Settings.Secure.LOCATION_MODE_OFF;
            }
        } catch (RuntimeException ignored) {
        }
        int uid = Process.myUid();
        return new JSONObject()
                .put("version", 2)
                .put("backend", uid == 2000 || uid == 0
                        ? "shell" : "helper")
                .put("sdk", Build.VERSION.SDK_INT)
                .put("wifi_state",
                        state >= WifiManager.WIFI_STATE_DISABLING &&
                                state <= WifiManager.WIFI_STATE_UNKNOWN
                        ? state : -1)
                .put("location_enabled", location)
                .put("supports_5ghz", capability("is5GHzBandSupported", 21))
                .put("start_scan_returned_true", accepted)
                .put("broadcast_count", evidence.broadcasts())
                .put("broadcast_updated", evidence.updated())
                .put("fresh_results", Math.min(MAX_SCAN * 16, fresh))
                .put("cached_results", Math.min(MAX_SCAN * 16, cached))
                .put("invalid_timestamps",
                        Math.min(MAX_SCAN * 16, invalid))
                .put("results_read", read)
                .put("identity_matches", identityMatches())
                .put("fine_location_permission",
                        permission(Manifest.permission.ACCESS_FINE_LOCATION))
                .put("change_wifi_permission",
                        permission(Manifest.permission.CHANGE_WIFI_STATE))
                .put("scan_appop",
                        appOp("android:wifi_scan"))
                .put("fine_location_appop",
                        appOp("android:fine_location"))
                .put("change_wifi_appop",
                        appOp("android:change_wifi_state"))
                .put("device_idle", deviceIdle())
                .put("elapsed_ms",
                        Math.min(60_000, Math.max(
                                0, SystemClock.elapsedRealtime() - started)));
    }

    /**
     * Adds service-level facts that are gathered only when a scan fails. cachedCount is -1 when no
     * result list was read, and it is clamped to -1..4,096.
     */
    private JSONObject scanServiceDiagnostics(int cachedCount)
            throws JSONException {
        Object wifiScanner = JSONObject.NULL;
        Object interactive = JSONObject.NULL;
        Object scanAlways = JSONObject.NULL;
        try {
            Class<?> manager = Class.forName("android.os.ServiceManager");
            // checkService returns the binder without waiting for the service to start. A null
            // result is recorded as false, a binder as true, and anything else leaves null.
            Object binder = manager
                    .getMethod("checkService", String.class)
                    .invoke(null, "wifiscanner");
            if (binder == null || binder instanceof IBinder) {
                wifiScanner = binder != null;
            }
        } catch (
        Exception | LinkageError ignored) {
        }
        try {
            PowerManager manager =
                    (PowerManager) context.getSystemService(
                            Context.POWER_SERVICE);
            if (manager != null) {
                interactive = manager.isInteractive();
            }
        } catch (RuntimeException ignored) {
        }
        int throttle = -1;
        try {
            // A missing throttle setting gives -1. Any stored value other than 0 or 1 is also
            // folded into -1, so only clear on and off values are reported.
            throttle = Settings.Global.getInt(
                    context.getContentResolver(),
                    "wifi_scan_throttle_enabled", -1);
            if (throttle != 0 && throttle != 1) {
                throttle = -1;
            }
        } catch (RuntimeException ignored) {
        }
        try {
            scanAlways = wifi.isScanAlwaysAvailable();
        } catch (RuntimeException ignored) {
        }
        return new JSONObject()
                .put("version", 1)
                .put("process_uid", Os.getuid())
                .put("effective_uid", Os.geteuid())
                .put("network_settings_permission",
                        permission("android.permission.NETWORK_SETTINGS"))
                .put("network_setup_wizard_permission",
                        permission("android.permission.NETWORK_SETUP_WIZARD"))
                .put("wifi_scanner_available", wifiScanner)
                .put("device_interactive", interactive)
                .put("scan_throttle_enabled", throttle)
                .put("cached_results_count",
                        Math.min(MAX_SCAN * 16,
                                Math.max(-1, cachedCount)))
                .put("scan_always_available", scanAlways);
    }

    /**
     * Enables Wi-Fi, registers a scan-results receiver on its own thread and asks for a scan. It
     * then polls the result list until the evidence confirms that it contains fresh results, or
     * until 20 seconds pass. The fresh results that are valid are returned strongest first, capped
     * at 256. Any exception on the way is turned into a Failure that carries both diagnostic
     * snapshots.
     */
    private JSONObject scan() throws Exception {
        long startElapsed = SystemClock.elapsedRealtime();
        WifiScanEvidence evidence = new WifiScanEvidence();
        boolean accepted = false;
        int fresh = 0;
        int cached = 0;
        int invalid = 0;
        // Size of the last result list read, clamped to 4,096. It stays -1 if no list was ever
        // read, and that value reaches scanServiceDiagnostics.
        int reported = -1;
        String read = "not_attempted";
        // This 8-second deadline applies only to enabling Wi-Fi. The scan wait has its own
        // deadline further down.
        long deadline = startElapsed + 8_000;
        HandlerThread thread = null;
        AutoCloseable receiver = null;
        try {
            enable(deadline);
            // The receiver needs its own looper thread because the calling thread spends the whole
            // scan blocked in polling and pauses, and could not deliver broadcasts itself.
            thread = new HandlerThread("roip-wifi-scan");
            thread.start();
            receiver = register(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
                            .equals(intent.getAction())) {
                        // Broadcasts before API 23 have no EXTRA_RESULTS_UPDATED extra, so every
                        // broadcast there counts as an update. From API 23, a missing extra counts
                        // as not updated.
                        evidence.broadcast(Build.VERSION.SDK_INT < 23
                                || intent.getBooleanExtra(
                                WifiManager.EXTRA_RESULTS_UPDATED,
                                false));
                    }
                }
            }, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                    new Handler(thread.getLooper()));
            // Baseline in microseconds, the unit of ScanResult.timestamp. It is taken before
            // startScan, so results older than the request can be recognised as cached. For
            // example, 12,000 ms since boot gives a baseline of 12,000,000.
            long baseline =
                    SystemClock.elapsedRealtime() * 1_000L;
            // Counted from after Wi-Fi is enabled, so enabling time does not reduce the 20 seconds
            // allowed for results to arrive.
            long attemptDeadline = SystemClock.elapsedRealtime() + 20_000;
            // Recorded before startScan, so the evidence sees the request ahead of any broadcast
            // that the request triggers.
            evidence.requested();
            try {
                accepted = wifi.startScan();
            } catch (SecurityException denied) {
                // A SecurityException while location is off is reported as LOCATION_DISABLED.
                // Otherwise it is rethrown and becomes PERMISSION_DENIED in the catch below.
                if (!locationEnabled()) {
                    throw new Failure("LOCATION_DISABLED");
                }
                throw denied;
            }
            // A rejected scan still reads the cached list, only to fill `reported` and `read` for
            // diagnostics. The operation then always fails.
            if (!accepted) {
                String status = "ok";
                try {
                    List<ScanResult> values = wifi.getScanResults();
                    if (values == null) {
                        status = "unavailable";
                    } else {
                        reported = Math.min(MAX_SCAN * 16, values.size());
                    }
                } catch (SecurityException denied) {
                    read = "denied";
                    if (!locationEnabled()) {
                        throw new Failure("LOCATION_DISABLED");
                    }
                    throw denied;
                } catch (RuntimeException ignored) {
                    status = "unavailable";
                }
                // Set only after the read returns or fails with a RuntimeException. The
                // SecurityException branch has already set "denied" and leaves the method.
                read = status;
                throw new Failure(!locationEnabled() ? "LOCATION_DISABLED" : "SCAN_REJECTED");
            }
            while (true) {
                List<ScanResult> values;
                try {
                    values = wifi.getScanResults();
                } catch (SecurityException denied) {
                    read = "denied";
                    throw denied;
                }
                read = values == null ? "unavailable" : "ok";
                if (values != null) {
                    reported = Math.min(MAX_SCAN * 16, values.size());
                }
                // Counts are reset on every poll, so the diagnostics describe only the last list
                // that was read, not a total over all polls.
                fresh = cached = invalid = 0;
                List<ScanResult> candidates = new ArrayList<>();
                // Upper bound for plausible timestamps: the current time in microseconds plus 999.
                // This tolerates a timestamp up to just under one millisecond ahead of the
                // millisecond clock. For example, 15,000 ms gives a bound of 15,000,999.
                long future =
                        SystemClock.elapsedRealtime() * 1_000L + 999;
                if (values != null) {
                    for (ScanResult value : values) {
                        // A null entry is classified with timestamp 0 instead of being
                        // dereferenced.
                        long timestamp = value == null ? 0L : value.timestamp;
                        int classified = WifiScanEvidence.timestamp(
                                timestamp, baseline, future);
                        if (classified == WifiScanEvidence.INVALID) {
                            invalid++;
                            continue;
                        }
                        if (classified == WifiScanEvidence.CACHED) {
                            cached++;
                            continue;
                        }
                        fresh++;
                        // A fresh result becomes a candidate only if it passes all of these: its
                        // SSID passes scanSsidValid, its BSSID is six colon-separated hex pairs in
                        // either case, its frequency is between 2,300 and 7,125 MHz, and its level
                        // is between -127 and 0 dBm. For example, a level of 5 or a BSSID with
                        // dashes is counted as fresh but not listed.
                        if (scanSsidValid(value) &&
                                value.BSSID != null && value.BSSID.matches(
                                        "(?i)[0-9a-f]{2}(?::[0-9a-f]{2}){5}") &&
                                value.frequency >= 2_300 &&
                                value.frequency <= 7_125 &&
                                value.level >= -127 && value.level <= 0) {
                            candidates.add(value);
                        }
                    }
                }
                // A response is sent only when the evidence accepts the total list size together
                // with the fresh count. Otherwise polling continues even if candidates exist.
                if (values != null && evidence.confirmed(values.size(), fresh)) {
                    // Sorts by level in descending order, so -40 dBm comes before -70 dBm.
                    // Collections.sort is stable, so equal levels keep the order the service gave
                    // them.
                    Collections.sort(candidates, new Comparator<ScanResult>() {
                        @Override
                        public int compare(ScanResult a, ScanResult b) {
                            return Integer.compare(b.level, a.level);
                        }
                    });
                    JSONArray networks = new JSONArray();
                    // Only the 256 strongest candidates are returned. The others are dropped
                    // silently.
                    for (int index = 0; index < candidates.size() &&
                            index < MAX_SCAN; index++) {
                        ScanResult value = candidates.get(index);
                        networks.put(new JSONObject()
                                .put("ssid", value.SSID)
                                .put("security",
                                        WifiRules.scanSecurity(
                                                value.capabilities))
                                .put("frequency_mhz", value.frequency)
                                .put("rssi", value.level)
                                .put("bssid", value.BSSID.toLowerCase(
                                        Locale.US)));
                    }
                    // Capability flags are true or false, or null when a method could not be
                    // called. Below the minimum API level each flag is false without any call.
                    return envelope()
                            .put("sdk", Build.VERSION.SDK_INT)
                            .put("supports_5ghz", capability(
                                    "is5GHzBandSupported", 21))
                            .put("supports_6ghz", capability(
                                    "is6GHzBandSupported", 30))
                            .put("supports_wpa3", capability(
                                    "isWpa3SaeSupported", 29))
                            .put("supports_owe", capability(
                                    "isEnhancedOpenSupported", 29))
                            .put("networks", networks)
                            .put("scan_diagnostics",
                                    scanDiagnostics(
                                            startElapsed, evidence,
                                            accepted, fresh, cached,
                                            invalid, read));
                }
                // Gives up early when the evidence records a failed scan and no updated broadcast,
                // instead of waiting out the 20 seconds.
                if (evidence.failed() && !evidence.updated()) {
                    throw new Failure(locationEnabled()
                            ? "SCAN_REJECTED"
                            : "LOCATION_DISABLED");
                }
                // The timeout code is chosen in this order: location off, then no result list at
                // all, then a list that was updated but never fresh, then plain timeout.
                long remaining =
                        attemptDeadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    throw new Failure(!locationEnabled() ? "LOCATION_DISABLED" : values == null ? "SCAN_UNAVAILABLE" : evidence.updated() ? "STALE_SCAN_RESULTS" : "SCAN_TIMEOUT");
                }
                // Waits at most 500 ms, and never past the attempt deadline. The wait goes through
                // the evidence object.
                evidence.pause(Math.min(500, remaining));
            }
        } catch (Exception error) {
            // Every exception is turned into a Failure. A Failure keeps its own code, a
            // SecurityException becomes PERMISSION_DENIED, and anything else becomes
            // BACKEND_UNAVAILABLE.
            Failure failure;
            if (error instanceof Failure) {
                failure = (Failure) error;
            } else {
                failure = new Failure(error instanceof SecurityException ? "PERMISSION_DENIED" : "BACKEND_UNAVAILABLE");
            }
            failure.scanDiagnostics = scanDiagnostics(
                    startElapsed, evidence, accepted, fresh, cached,
                    invalid, read);
            // `reported` is passed through unchanged, so -1 shows that no result list was read
            // before the failure.
            failure.scanServiceDiagnostics =
                    scanServiceDiagnostics(reported);
            throw failure;
        } finally {
            // The receiver is unregistered before its thread is stopped. Errors from close are
            // ignored, so they cannot replace the response or the failure being thrown.
            if (receiver != null) {
                try {
                    receiver.close();
                } catch (Exception ignored) {
                }
            }
            if (thread != null) {
                // quitSafely lets messages that are already due finish, then stops the looper.
                thread.quitSafely();
            }
        }
    }

    /**
     * Calls a WifiManager Boolean method by name, so methods from newer API levels can be reached.
     * Below `minimum` it returns false without calling. A result that is not a Boolean, or any
     * error, gives JSONObject.NULL. For example, is6GHzBandSupported on API 29 returns false at
     * once.
     */
    private Object capability(String method, int minimum) {
        if (Build.VERSION.SDK_INT < minimum) {
            return false;
        }
        try {
            Object value = WifiManager.class
                    .getMethod(method)
                    .invoke(wifi);
            return value instanceof Boolean
                    ? value
                    : JSONObject.NULL;
        } catch (
        Exception | LinkageError ignored) {
            return JSONObject.NULL;
        }
    }

    /**
     * Accepts an SSID only when its text passes WifiRules.validSsid and has no U+FFFD replacement
     * character. Its raw octets must also number 1 to 32 and decode as strict UTF-8 to exactly the
     * same text. The octets come from getWifiSsid on API 33 and later, and through reflection on
     * the wifiSsid field before that. Octets that are not valid UTF-8 are rejected. If reflection
     * fails, the text checks alone decide.
     */
    private static boolean scanSsidValid(ScanResult value) {
        if (!WifiRules.validSsid(value.SSID) ||
                value.SSID.indexOf('\uFFFD') >= 0) {
            return false;
        }
        try {
            byte[] bytes;
            if (Build.VERSION.SDK_INT >= 33) {
                WifiSsid ssid = value.getWifiSsid();
                if (ssid == null) {
                    return false;
                }
                bytes = ssid.getBytes();
            } else {
                Object ssid = ScanResult.class
                        .getField("wifiSsid")
                        .get(value);
                if (ssid == null) {
                    return false;
                }
                Object octets = ssid.getClass()
                        .getMethod("getOctets")
                        .invoke(ssid);
                if (!(octets instanceof byte[])) {
                    return false;
                }
                bytes = (byte[]) octets;
            }
            return bytes.length >= 1 && bytes.length <= 32 &&
                    utf8(bytes).equals(value.SSID);
        } catch (CharacterCodingException ignored) {
            return false;
        } catch (
        Exception | LinkageError ignored) {
            return true;
        }
    }

    /**
     * Requires the object to have exactly these keys. Because the key counts must be equal, an
     * extra key fails even when every expected key is present, for example four keys where three
     * are expected.
     */
    private static void exactKeys(
            JSONObject value, String... keys) throws Failure {
        if (value.length() != keys.length) {
            throw new Failure("INVALID_REQUEST");
        }
        for (String key : keys) {
            if (!value.has(key)) {
                throw new Failure("INVALID_REQUEST");
            }
        }
    }

    /**
     * Requires a JSON string and never converts other types. Numbers, booleans and JSONObject.NULL
     * give INVALID_REQUEST, and a missing key makes get throw JSONException.
     */
    private static String string(
            JSONObject value, String key) throws JSONException, Failure {
        Object result = value.get(key);
        if (!(result instanceof String)) {
            throw new Failure("INVALID_REQUEST");
        }
        return (String) result;
    }

    /**
     * REPORT makes the decoder throw CharacterCodingException on bad input instead of substituting
     * U+FFFD. scanSsidValid and requestFile rely on that exception.
     */
    private static String utf8(byte[] bytes)
            throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Reads a request file and then always deletes it, whether or not reading succeeded. The path
     * must pass WifiRules.requestPath, and paths ending in /request.json are also checked through
     * WifiRequestStaging.directory. The open refuses a symbolic link as the final component and
     * does not block on a FIFO. The file is then checked through fstat on the open descriptor, so
     * the checks apply to the same file that is read.
     */
    private static String requestFile(String path) throws Exception {
        if (!WifiRules.requestPath(path)) {
            throw new Failure("INVALID_REQUEST_PATH");
        }
        if (path.endsWith("/request.json")) {
            WifiRequestStaging.directory(path);
        }
        FileDescriptor descriptor = null;
        try {
            descriptor = Os.open(path,
                    OsConstants.O_RDONLY |
                            OsConstants.O_NOFOLLOW |
                            OsConstants.O_CLOEXEC |
                            OsConstants.O_NONBLOCK, 0);
            StructStat status = Os.fstat(descriptor);
            // The file must be a regular file with permission bits exactly 0600, owned by shell or
            // root, and 1 to 65,536 bytes long. For example, a file with mode 0644 or an empty
            // file is rejected.
            if (
                    !OsConstants.S_ISREG(status.st_mode) ||
                            (status.st_mode & 0777) !=
                                    (OsConstants.S_IRUSR |
                                            OsConstants.S_IWUSR) ||
                            (status.st_uid != 2000 && status.st_uid != 0) ||
                            status.st_size < 1 ||
                            status.st_size > MAX_REQUEST) {
                throw new Failure("INVALID_REQUEST_FILE");
            }
            // Ownership of the descriptor passes to the stream here. Setting descriptor to null
            // stops the finally block from closing it a second time.
            FileInputStream input = new FileInputStream(descriptor);
            descriptor = null;
            try (input;
                    ByteArrayOutputStream output =
                            new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1_024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never grows past MAX_REQUEST even if
                    // the file grows after fstat.
                    if (output.size() + count > MAX_REQUEST) {
                        throw new Failure("INVALID_REQUEST_FILE");
                    }
                    output.write(buffer, 0, count);
                }
                byte[] bytes = output.toByteArray();
                // The bytes read must match the size fstat reported, which rejects a file that was
                // truncated or extended after the check.
                if (bytes.length != status.st_size) {
                    throw new Failure("INVALID_REQUEST_FILE");
                }
                try {
                    return utf8(bytes);
                } finally {
                    // The raw bytes are zeroed after decoding. The decoded String is what the
                    // caller receives.
                    Arrays.fill(bytes, (byte) 0);
                }
            }
        } finally {
            if (descriptor != null) {
                try {
                    Os.close(descriptor);
                } catch (
                Exception ignored) {
                }
            }
            // Runs after any failure as well. A file that cannot be deleted gives
            // CREDENTIAL_CLEANUP_FAILED, and that replaces any earlier exception.
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                throw new Failure("CREDENTIAL_CLEANUP_FAILED");
            }
        }
    }

    /**
     * Parses request text into a Profile. The text is limited to 65,536 characters and 65,536
     * UTF-8 bytes. It must hold one JSON object with exactly format, version and networks, where
     * format is "roip-poc-wifi", version is the Integer 1, and networks is an array holding
     * exactly one object. Structural problems give INVALID_REQUEST, while bad credential values
     * give INVALID_CREDENTIALS.
     */
    private static Profile request(String text) throws Exception {
        if (text == null || text.length() > MAX_REQUEST ||
                text.getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST) {
            throw new Failure("INVALID_REQUEST");
        }
        JSONTokener tokener = new JSONTokener(text);
        Object parsed = tokener.nextValue();
        // nextClean must reach the end of the input (0), so trailing content is rejected. For
        // example, an object followed by "x" or by a second object fails.
        if (!(parsed instanceof JSONObject) ||
                tokener.nextClean() != 0) {
            throw new Failure("INVALID_REQUEST");
        }
        JSONObject root = (JSONObject) parsed;
        exactKeys(root, "format", "version", "networks");
        // version must be the Integer 1. The string "1" and the value 1.5 both fail.
        if (!"roip-poc-wifi".equals(string(root, "format")) ||
                !(root.get("version") instanceof Integer) ||
                root.getInt("version") != 1 ||
                !(root.get("networks") instanceof JSONArray)) {
            throw new Failure("INVALID_REQUEST");
        }
        JSONArray networks = root.getJSONArray("networks");
        if (networks.length() != 1 ||
                !(networks.get(0) instanceof JSONObject)) {
            throw new Failure("INVALID_REQUEST");
        }
        JSONObject network = networks.getJSONObject(0);
        // The network object must have exactly ssid, security, password and hidden. hidden must be
        // a JSON boolean and not a string.
        exactKeys(network, "ssid", "security", "password", "hidden");
        String ssid = string(network, "ssid");
        String security = string(network, "security");
        String password = string(network, "password");
        if (!WifiRules.validSsid(ssid) ||
                !WifiRules.validPassword(security, password) ||
                !(network.get("hidden") instanceof Boolean)) {
            throw new Failure("INVALID_CREDENTIALS");
        }
        return new Profile(ssid, security, password,
                network.getBoolean("hidden"));
    }

    private static boolean ssidEquals(String value, String desired) {
        return WifiConnectEvidence.storedSsidMatches(value, desired);
    }

    /**
     * Maps a saved configuration to a security name, checking the key-management bits in a fixed
     * order. WPA_PSK comes first, then SAE and OWE on API 29 and later, then enterprise, then
     * NONE, which means "wep" if any WEP key slot is set and "open" otherwise. For example, a
     * configuration with both WPA_PSK and SAE reports "wpa2". Anything else is "unsupported" and
     * never equals a request's security.
     */
    private static String security(WifiConfiguration value) {
        if (value.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return "wpa2";
        }
        if (Build.VERSION.SDK_INT >= 29 &&
                value.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE)) {
            return "wpa3";
        }
        if (Build.VERSION.SDK_INT >= 29 &&
                value.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.OWE)) {
            return "owe";
        }
        if (value.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                value.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return "enterprise";
        }
        if (value.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            if (value.wepKeys != null) {
                for (String key : value.wepKeys) {
                    if (key != null) {
                        return "wep";
                    }
                }
            }
            return "open";
        }
        return "unsupported";
    }

    /**
     * Returns the saved networks. A null list, or one with more than 4,096 entries, gives
     * SAVED_NETWORKS_UNAVAILABLE, so callers always get a bounded, non-null list.
     */
    @SuppressWarnings("deprecation")
    private List<WifiConfiguration> configured() throws Failure {
        List<WifiConfiguration> values = wifi.getConfiguredNetworks();
        if (values == null || values.size() > 4_096) {
            throw new Failure("SAVED_NETWORKS_UNAVAILABLE");
        }
        return values;
    }

    /**
     * Builds the configuration to save. It first fails with SECURITY_UNSUPPORTED for wpa3 or owe
     * when the device does not report support. An existing entry is copied to keep its other
     * fields, but the SSID, BSSID and hidden flag are set again, and every security bitset and
     * secret is cleared before the requested security is applied. Then the secret is set. A wpa2
     * password of 64 hex characters is used raw and any other is quoted. wpa3 is always quoted. A
     * wep key of 10 or 26 hex characters is used raw and any other is quoted.
     */
    private WifiConfiguration build(
            Profile profile,
            WifiConfiguration old) throws Failure {
        if ("wpa3".equals(profile.security) &&
                !Boolean.TRUE.equals(capability("isWpa3SaeSupported", 29))) {
            throw new Failure("SECURITY_UNSUPPORTED");
        }
        if ("owe".equals(profile.security) &&
                !Boolean.TRUE.equals(capability("isEnhancedOpenSupported", 29))) {
            throw new Failure("SECURITY_UNSUPPORTED");
        }
        WifiConfiguration value = old == null
                ? new WifiConfiguration()
                : new WifiConfiguration(old);
        value.SSID = WifiConnectEvidence.configurationSsid(profile.ssid);
        value.BSSID = WifiConnectEvidence.configurationBssid(
                old == null ? null : old.BSSID);
        value.hiddenSSID = profile.hidden;
        value.preSharedKey = null;
        // A new four-slot array, so no WEP key copied from the old entry survives. connect later
        // clears this same array.
        value.wepKeys = new String[4];
        value.wepTxKeyIndex = 0;
        value.allowedKeyManagement.clear();
        value.allowedProtocols.clear();
        value.allowedAuthAlgorithms.clear();
        value.allowedPairwiseCiphers.clear();
        value.allowedGroupCiphers.clear();
        if (Build.VERSION.SDK_INT >= 29) {
            // Any security other than wpa3, owe, wep or wpa2 falls through to SECURITY_TYPE_OPEN.
            value.setSecurityParams(
                    "wpa3".equals(profile.security)
                            ? WifiConfiguration.SECURITY_TYPE_SAE
                            : "owe".equals(profile.security)
                            ? WifiConfiguration.SECURITY_TYPE_OWE
                            : "wep".equals(profile.security)
                            ? WifiConfiguration.SECURITY_TYPE_WEP
                            : "wpa2".equals(profile.security)
                            ? WifiConfiguration.SECURITY_TYPE_PSK
                            : WifiConfiguration.SECURITY_TYPE_OPEN);
        } else if ("wpa2".equals(profile.security)) {
            // Before API 29, wpa2 is described bit by bit: PSK key management, both RSN and WPA
            // protocols, open authentication, and TKIP and CCMP for both pairwise and group
            // ciphers.
            value.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            value.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            value.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            value.allowedAuthAlgorithms.set(
                    WifiConfiguration.AuthAlgorithm.OPEN);
            value.allowedPairwiseCiphers.set(
                    WifiConfiguration.PairwiseCipher.TKIP);
            value.allowedPairwiseCiphers.set(
                    WifiConfiguration.PairwiseCipher.CCMP);
            value.allowedGroupCiphers.set(
                    WifiConfiguration.GroupCipher.TKIP);
            value.allowedGroupCiphers.set(
                    WifiConfiguration.GroupCipher.CCMP);
        } else {
            // Open and wep both use key management NONE. Only wep also allows both open and shared
            // authentication.
            value.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if ("wep".equals(profile.security)) {
                value.allowedAuthAlgorithms.set(
                        WifiConfiguration.AuthAlgorithm.OPEN);
                value.allowedAuthAlgorithms.set(
                        WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }
        if ("wpa2".equals(profile.security)) {
            value.preSharedKey = WifiRules.hex(profile.password, 64)
                    ? profile.password
                    : WifiRules.quote(profile.password);
            return value;
        }
        if ("wpa3".equals(profile.security)) {
            value.preSharedKey = WifiRules.quote(profile.password);
            return value;
        }
        if ("wep".equals(profile.security)) {
            value.wepKeys[0] =
                    (WifiRules.hex(profile.password, 10) ||
                            WifiRules.hex(profile.password, 26))
                            ? profile.password
                            : WifiRules.quote(profile.password);
        }
        return value;
    }

    /**
     * Reads the saved list again from the service and checks the entry with this network id. Its
     * SSID, its security as computed by security(), its hidden flag and an unrestricted BSSID must
     * all match. It returns false when no entry has the id, so this confirms what was actually
     * stored, not what was sent.
     */
    private boolean saved(int target, Profile profile) throws Failure {
        for (WifiConfiguration configuration : configured()) {
            if (configuration == null ||
                    configuration.networkId != target) {
                continue;
            }
            return ssidEquals(configuration.SSID, profile.ssid) &&
                    profile.security.equals(security(configuration)) &&
                    configuration.hiddenSSID == profile.hidden &&
                    WifiConnectEvidence.unrestrictedBssid(configuration.BSSID);
        }
        return false;
    }

    /**
     * Records the first saved entry that matches the id, the SSID and the security. It takes the
     * entry's status and, through reflection, its network-selection status and disable reason. Any
     * error leaves -1 in the remaining values. evidence.configuration is always called, so the
     * evidence is updated even when nothing could be read.
     */
    private void observeConfiguration(
            int id,
            Profile profile,
            WifiConnectEvidence evidence) {
        int status = -1;
        int selection = -1;
        int disable = -1;
        try {
            for (WifiConfiguration configuration : configured()) {
                if (configuration == null ||
                        configuration.networkId != id ||
                        !ssidEquals(configuration.SSID, profile.ssid) ||
                        !profile.security.equals(security(configuration))) {
                    continue;
                }
                status = configuration.status;
                Object details = invoke(configuration.getClass(),
                        "getNetworkSelectionStatus", configuration);
                if (details != null) {
                    Object parsed = invoke(details.getClass(),
                            "getNetworkSelectionStatus", details);
                    Object reason = invoke(details.getClass(),
                            "getNetworkSelectionDisableReason", details);
                    if (parsed instanceof Integer) {
                        selection = (Integer) parsed;
                    }
                    if (reason instanceof Integer) {
                        disable = (Integer) reason;
                    }
                }
                break;
            }
        } catch (Exception ignored) {
        }
        evidence.configuration(status, selection, disable);
    }

    /**
     * True if the connection's own IPv4 address is usable. Otherwise it looks for a connected
     * Wi-Fi network that can be identified as the target and has a usable link address. On API 29
     * and later a network is identified by the network id and SSID in its WifiInfo. Earlier, it is
     * identified by its SSID only when exactly one Wi-Fi network is connected. For example, two
     * connected Wi-Fi networks on API 28 are never identified.
     */
    private boolean addressAvailable(
            WifiInfo connection, int id, Profile profile) {
        if (WifiConnectEvidence.usableIpv4(connection.getIpAddress())) {
            return true;
        }
        // The first pass only counts connected Wi-Fi networks. The count decides whether the
        // fallback SSID check below can tell which network is meant.
        int connectedWifi = 0;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities =
                    connectivity.getNetworkCapabilities(network);
            @SuppressWarnings("deprecation")
            NetworkInfo info = connectivity.getNetworkInfo(network);
            if (capabilities != null &&
                    capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI) &&
                    info != null && info.isConnected()) {
                connectedWifi++;
            }
        }
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities =
                    connectivity.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI)) {
                continue;
            }
            @SuppressWarnings("deprecation")
            NetworkInfo info = connectivity.getNetworkInfo(network);
            if (info == null || !info.isConnected()) {
                continue;
            }
            boolean identified = false;
            if (Build.VERSION.SDK_INT >= 29 &&
                    capabilities.getTransportInfo() instanceof WifiInfo) {
                WifiInfo transport =
                        (WifiInfo) capabilities.getTransportInfo();
                identified = transport.getNetworkId() == id &&
                        WifiConnectEvidence.connectionSsidMatches(
                                transport.getSSID(), profile.ssid);
            } else if (connectedWifi == 1) {
                identified = WifiConnectEvidence.connectionSsidMatches(
                        info.getExtraInfo(), profile.ssid);
            }
            if (!identified) {
                continue;
            }
            LinkProperties properties =
                    connectivity.getLinkProperties(network);
            if (properties == null) {
                continue;
            }
            for (LinkAddress address : properties.getLinkAddresses()) {
                if (WifiConnectEvidence.usableAddress(
                        address.getAddress().getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the evidence fields while holding the evidence object's monitor, since the receiver
     * thread may update the same object at the same time. wifi_state is kept in the range 0..4,
     * and elapsed_ms is clamped to 0..65,000.
     */
    private JSONObject connectDiagnostics(
            long started, WifiConnectEvidence evidence)
            throws JSONException {
        int wifiState = -1;
        try {
            wifiState = wifi.getWifiState();
        } catch (RuntimeException ignored) {
        }
        synchronized (evidence) {
            int uid = Process.myUid();
            return new JSONObject()
                    .put("version", 2)
                    .put("backend", uid == 2000 || uid == 0
                            ? "shell" : "helper")
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("stage", evidence.stage)
                    .put("wifi_state", wifiState >=
                                    WifiManager.WIFI_STATE_DISABLING &&
                            wifiState <= WifiManager.WIFI_STATE_UNKNOWN
                            ? wifiState : -1)
                    .put("supplicant", evidence.supplicant)
                    .put("saved_confirmed", evidence.saved)
                    .put("target_id_matches", evidence.idMatches)
                    .put("target_ssid_matches", evidence.ssidMatches)
                    .put("network_connected", evidence.networkConnected)
                    .put("address_available", evidence.addressAvailable)
                    .put("authentication_error",
                            evidence.authenticationFailed())
                    .put("supplicant_states", evidence.supplicantStates)
                    .put("target_seen", evidence.targetSeen())
                    .put("association_seen", evidence.associationSeen())
                    .put("config_status", evidence.configStatus)
                    .put("selection_status", evidence.selectionStatus)
                    .put("selection_disable_reason",
                            evidence.selectionDisableReason)
                    .put("recovery_attempted", evidence.recoveryAttempted)
                    .put("recovery_enable_result",
                            evidence.recoveryEnableResult)
                    .put("recovery_reconnect_result",
                            evidence.recoveryReconnectResult)
                    .put("polls", evidence.polls)
                    .put("elapsed_ms", Math.min(65_000,
                            Math.max(0, SystemClock.elapsedRealtime() - started)));
        }
    }

    /**
     * Saves the requested network and waits up to 45 seconds for a confirmed connection, within a
     * total budget of 63 seconds. The stage field moves from save to reauthenticate, enable, wait,
     * verify_saved and complete, and the diagnostics report the last one reached. Success needs
     * the evidence to confirm twice, once before and once after the saved entry is checked again.
     * An authentication error stops at once, and API 28 and earlier get one recovery attempt.
     */
    private JSONObject connect(Profile profile)
            throws Exception {
        long started = SystemClock.elapsedRealtime();
        long deadline = started + 63_000;
        WifiConnectEvidence evidence = new WifiConnectEvidence();
        int networkId = -1;
        AutoCloseable receiver = null;
        HandlerThread thread = null;
        try {
            // Enabling has a fixed budget of 8 seconds from the start, independent of the
            // 63-second total.
            enable(started + 8_000);
            evidence.stage = "save";
            WifiConfiguration existing = null;
            // Finds the single saved entry whose SSID and computed security match the request. Two
            // matches give AMBIGUOUS_SAVED_NETWORK instead of updating one of them at random.
            for (WifiConfiguration candidate : configured()) {
                if (candidate != null &&
                        ssidEquals(candidate.SSID, profile.ssid) &&
                        profile.security.equals(security(candidate))) {
                    if (existing != null) {
                        throw new Failure("AMBIGUOUS_SAVED_NETWORK");
                    }
                    existing = candidate;
                }
            }
            WifiConfiguration configuration =
                    build(profile, existing);
            try {
                networkId = existing == null
                        ? wifi.addNetwork(configuration)
                        : wifi.updateNetwork(configuration);
            } finally {
                // Runs even if add or update throws, clearing the PSK and WEP keys from the
                // configuration object held here.
                configuration.preSharedKey = null;
                Arrays.fill(configuration.wepKeys, null);
            }
            if (networkId < 0) {
                throw new Failure("SAVE_REJECTED");
            }
            // Before API 26 the saved list must be written explicitly, or the addition may not
            // persist.
            if (Build.VERSION.SDK_INT < 26 &&
                    !wifi.saveConfiguration()) {
                throw new Failure("SAVE_FAILED");
            }
            evidence.saved = saved(networkId, profile);
            if (!evidence.saved) {
                throw new Failure("SAVE_NOT_CONFIRMED");
            }

            WifiInfo current = wifi.getConnectionInfo();
            // If the device is already fully associated with this network id, it disconnects
            // first, so the wait below observes a new association to the updated profile and not
            // the connection that existed before the save.
            if (current != null &&
                    current.getNetworkId() == networkId &&
                    current.getSupplicantState() ==
                            SupplicantState.COMPLETED) {
                evidence.stage = "reauthenticate";
                if (!wifi.disconnect()) {
                    throw new Failure("REAUTHENTICATION_REJECTED");
                }
                long resetDeadline = Math.min(
                        deadline, SystemClock.elapsedRealtime() + 8_000);
                boolean released = false;
                // The network counts as released as soon as the id, the supplicant state or the
                // legacy Wi-Fi connected flag stops matching. Polling is every 100 ms for up to 8
                // seconds.
                while (SystemClock.elapsedRealtime() < resetDeadline) {
                    WifiInfo value = wifi.getConnectionInfo();
                    @SuppressWarnings("deprecation")
                    NetworkInfo state =
                            connectivity.getNetworkInfo(
                                    ConnectivityManager.TYPE_WIFI);
                    if (value == null ||
                            value.getNetworkId() != networkId ||
                            value.getSupplicantState() !=
                                    SupplicantState.COMPLETED ||
                            state == null || !state.isConnected()) {
                        released = true;
                        break;
                    }
                    Thread.sleep(100);
                }
                if (!released) {
                    throw new Failure("REAUTHENTICATION_TIMEOUT");
                }
            }

            // The receiver is registered before enableNetwork, so authentication errors from this
            // attempt reach the evidence.
            thread = new HandlerThread("roip-wifi-connect");
            thread.start();
            receiver = register(new BroadcastReceiver() {
                @Override
                public void onReceive(
                        Context context, Intent intent) {
                    // Only supplicant broadcasts whose error extra is ERROR_AUTHENTICATING count.
                    // The default of -1 ignores broadcasts with no error, and the sticky one that
                    // registration hands over belongs to an earlier attempt.
                    if (!isInitialStickyBroadcast() &&
                            WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(
                            intent.getAction()) &&
                            intent.getIntExtra(
                                    WifiManager.EXTRA_SUPPLICANT_ERROR, -1) ==
                                    WifiManager.ERROR_AUTHENTICATING) {
                        evidence.authenticationError();
                    }
                }
            }, new IntentFilter(
                    WifiManager.SUPPLICANT_STATE_CHANGED_ACTION),
                    new Handler(thread.getLooper()));

            evidence.stage = "enable";
            evidence.requested();
            // The second argument asks the framework to disable other networks, so it attempts
            // this network.
            if (!wifi.enableNetwork(networkId, true)) {
                throw new Failure("CONNECT_REJECTED");
            }
            observeConfiguration(networkId, profile, evidence);
            // The wait is capped at 45 seconds and never goes past the overall deadline.
            long connectionDeadline = Math.min(
                    deadline, SystemClock.elapsedRealtime() + 45_000);
            evidence.stage = "wait";
            boolean networkAssigned = false;
            boolean identityUnavailable = false;
            boolean recoveryAttempted = false;
            while (SystemClock.elapsedRealtime() < connectionDeadline) {
                current = wifi.getConnectionInfo();
                networkAssigned = current != null &&
                        current.getNetworkId() == networkId;
                String ssid =
                        current == null ? null : current.getSSID();
                boolean currentSsid =
                        WifiConnectEvidence.connectionSsidMatches(
                                ssid, profile.ssid);
                SupplicantState supplicant =
                        current == null ? null :
                                current.getSupplicantState();
                @SuppressWarnings("deprecation")
                NetworkInfo wifiState =
                        connectivity.getNetworkInfo(
                                ConnectivityManager.TYPE_WIFI);
                boolean connected = wifiState != null &&
                        wifiState.isConnected();
                // Recomputed on every poll. Only the value from the last poll chooses between
                // CONNECTION_IDENTITY_UNAVAILABLE and the timeout codes, and a null WifiInfo
                // resets it to false.
                if (current != null) {
                    identityUnavailable = WifiConnectEvidence
                            .identityUnavailable(
                                    current.getNetworkId(), ssid,
                                    supplicant == null
                                            ? "UNKNOWN"
                                            : supplicant.name(),
                                    connected);
                } else {
                    identityUnavailable = false;
                }
                // Complete needs every condition. addressAvailable queries connectivity only after
                // all the cheaper conditions are already true.
                boolean complete = networkAssigned && currentSsid &&
                        supplicant ==
                                SupplicantState.COMPLETED &&
                        connected && addressAvailable(
                                current, networkId, profile);
                // Another network counts as seen when the current id is a different non-negative
                // id. With a negative id it counts only if an SSID is present that is not empty
                // and not the "<unknown ssid>" placeholder, quoted or bare.
                if (current != null && !networkAssigned) {
                    if (current.getNetworkId() < 0) {
                        if (ssid != null && !ssid.isEmpty() &&
                                !"<unknown ssid>".equals(ssid) &&
                                !"\"<unknown ssid>\"".equals(ssid)) {
                            evidence.otherIdentityObserved();
                        }
                    } else {
                        evidence.otherIdentityObserved();
                    }
                }
                String state = supplicant == null
                        ? "UNKNOWN" : supplicant.name();
                // Receives the elapsed time in milliseconds, which the evidence uses for its
                // timing decisions.
                evidence.observe(
                        networkAssigned, currentSsid, state,
                        connected, complete,
                        SystemClock.elapsedRealtime() - started);
                // A first confirmation is checked against the saved entry and a fresh
                // configuration snapshot. Success is returned only if the evidence still confirms
                // afterwards. Otherwise polling continues.
                if (evidence.confirmed()) {
                    evidence.stage = "verify_saved";
                    evidence.saved = saved(networkId, profile);
                    if (!evidence.saved) {
                        throw new Failure("SAVE_NOT_CONFIRMED");
                    }
                    observeConfiguration(networkId, profile, evidence);
                    if (evidence.confirmed()) {
                        evidence.stage = "complete";
                        return envelope()
                                .put("status", "connected")
                                .put("ssid", profile.ssid)
                                .put("security", profile.security)
                                .put("network_id", networkId)
                                .put("saved", true)
                                .put("connected", true)
                                .put("connect_diagnostics",
                                        connectDiagnostics(
                                                started, evidence));
                    }
                }
                if (evidence.authenticationFailed()) {
                    throw new Failure("AUTHENTICATION_FAILED");
                }
                // Recovery is tried at most once, only on API 28 and earlier, and only when the
                // evidence reports inactivity. Because the local flag is set first, a recovery the
                // evidence declines is never tried again.
                if (!recoveryAttempted &&
                        Build.VERSION.SDK_INT <= 28 &&
                        evidence.inactive(
                                SystemClock.elapsedRealtime() - started)) {
                    recoveryAttempted = true;
                    observeConfiguration(networkId, profile, evidence);
                    if (!evidence.claimRecovery(
                            Build.VERSION.SDK_INT,
                            SystemClock.elapsedRealtime() - started)) {
                        Thread.sleep(250);
                        continue;
                    }
                    evidence.saved = saved(networkId, profile);
                    if (!evidence.saved) {
                        throw new Failure("SAVE_NOT_CONFIRMED");
                    }
                    try {
                        // Re-enable the saved network, then ask for a reconnect.
                        evidence.recoveryEnableResult =
                                wifi.enableNetwork(networkId, true) ? 1 : 0;
                    } catch (RuntimeException ignored) {
                        evidence.recoveryEnableResult = 0;
                    }
                    // Reconnect is asked for only after the re-enable succeeded. Otherwise the
                    // reconnect result keeps its earlier value.
                    if (evidence.recoveryEnableResult == 1) {
                        try {
                            evidence.recoveryReconnectResult =
                                    wifi.reconnect() ? 1 : 0;
                        } catch (RuntimeException ignored) {
                            evidence.recoveryReconnectResult = 0;
                        }
                    }
                }
                Thread.sleep(250);
            }
            // The timeout code depends on the last poll: CONNECT_INACTIVE or CONNECT_TIMEOUT when
            // the device's identity was readable, and CONNECTION_IDENTITY_UNAVAILABLE when it was
            // not.
            if (!identityUnavailable) {
                throw new Failure(
                        Build.VERSION.SDK_INT <= 28 &&
                                evidence.inactive(
                                        SystemClock.elapsedRealtime() - started)
                                ? "CONNECT_INACTIVE"
                                : "CONNECT_TIMEOUT");
            }
            throw new Failure("CONNECTION_IDENTITY_UNAVAILABLE");
        } catch (Exception error) {
            // Once a network id exists, the configuration is read again so the diagnostics show
            // the selection status at the moment of failure.
            if (networkId >= 0) {
                observeConfiguration(networkId, profile, evidence);
            }
            Failure failure;
            if (error instanceof Failure) {
                failure = (Failure) error;
            } else {
                // Codes are mapped the same way as in scan(), so both operations report
                // PERMISSION_DENIED and BACKEND_UNAVAILABLE in the same way.
                failure = new Failure(error instanceof SecurityException ? "PERMISSION_DENIED" : "BACKEND_UNAVAILABLE");
            }
            failure.connectDiagnostics =
                    connectDiagnostics(started, evidence);
            throw failure;
        } finally {
            // The receiver is closed before its thread quits. Close errors are ignored so they
            // cannot replace the response or the failure.
            if (receiver != null) {
                try {
                    receiver.close();
                } catch (Exception ignored) {
                }
            }
            if (thread != null) {
                thread.quitSafely();
            }
        }
    }

    /**
     * Maps any throwable to a code. A Failure keeps its own code and a SecurityException becomes
     * PERMISSION_DENIED. JSON or UTF-8 decoding errors become INVALID_REQUEST, for example
     * malformed request text, and everything else becomes BACKEND_UNAVAILABLE. Only diagnostics
     * that a Failure actually carries are added.
     */
    private static JSONObject error(Throwable value) {
        String code = value instanceof Failure
                ? ((Failure) value).code
                : value instanceof SecurityException
                ? "PERMISSION_DENIED"
                : value instanceof JSONException ||
                value instanceof CharacterCodingException
                ? "INVALID_REQUEST" : "BACKEND_UNAVAILABLE";
        try {
            JSONObject result = envelope()
                    .put("status", "error")
                    .put("code", code);
            if (value instanceof Failure &&
                    ((Failure) value).scanDiagnostics != null) {
                result.put("scan_diagnostics",
                        ((Failure) value).scanDiagnostics);
            }
            if (value instanceof Failure &&
                    ((Failure) value).scanServiceDiagnostics != null) {
                result.put("scan_service_diagnostics",
                        ((Failure) value).scanServiceDiagnostics);
            }
            if (value instanceof Failure &&
                    ((Failure) value).connectDiagnostics != null) {
                result.put("connect_diagnostics",
                        ((Failure) value).connectDiagnostics);
            }
            return result;
        } catch (JSONException ignored) {
            // Reached only if building the error object fails. The caller then gets an unchecked
            // exception instead of a response.
            throw new IllegalStateException("Protocol encoding failed");
        }
    }

    /**
     * The third argument is the request JSON text itself. The instance is constructed before
     * request() runs, so the hardware check happens before the request is parsed.
     */
    private static JSONObject execute(
            Context context, String command, String requestText)
            throws Exception {
        if ("scan".equals(command)) {
            return new WifiBridge(context).scan();
        }
        if ("connect".equals(command)) {
            return new WifiBridge(context)
                    .connect(request(requestText));
        }
        throw new Failure("INVALID_COMMAND");
    }

    /**
     * App entry point. Commands ending in -v4 or -v5 keep their diagnostics, and the
     * three-character suffix is cut off, so "connect-v5" runs "connect". Only API 28 and earlier
     * and uid values below 100,000 (user 0) are served. Every throwable becomes an error envelope,
     * so a JSON string is always returned.
     */
    public static String executeForApplication(
            Context context,
            String command,
            String requestText) {
        boolean diagnostic =
                "scan-v4".equals(command) ||
                        "connect-v4".equals(command) ||
                        "scan-v5".equals(command) ||
                        "connect-v5".equals(command);
        if (diagnostic) {
            command = command.substring(0, command.length() - 3);
        }
        JSONObject response;
        try {
            if (Build.VERSION.SDK_INT > 28) {
                throw new Failure("ANDROID_UNSUPPORTED");
            }
            // Android uids are split into blocks of 100,000 per user, so a quotient of 0 means
            // user 0.
            if (Process.myUid() / 100_000 != 0) {
                throw new Failure("USER_UNSUPPORTED");
            }
            AutoCloseable foreground;
            try {
                // The operation runs inside a foreground session, and the finally block closes it
                // even when execute throws. If the session cannot start, the command is never run.
                foreground = WifiSessionService.begin(context);
            } catch (Exception ignored) {
                throw new Failure(
                        "WIFI_FOREGROUND_UNAVAILABLE");
            }
            try {
                response = execute(context, command, requestText);
            } finally {
                foreground.close();
            }
        } catch (Throwable thrown) {
            response = error(thrown);
        }
        // Plain commands never expose diagnostics, even on error responses.
        if (!diagnostic) {
            response.remove("scan_diagnostics");
            response.remove("scan_service_diagnostics");
            response.remove("connect_diagnostics");
        }
        return response.toString();
    }

    /**
     * On API 28 and earlier the shell forwards the command to the helper's content provider and
     * always uses the -v5 form, so diagnostics come back. For connect the request text is
     * validated here first and then passed on under "request". The reply must be a string of at
     * most 262,144 characters that holds exactly one JSON object, which is returned unchanged.
     */
    private static JSONObject legacy(
            String command, String requestText) throws Exception {
        Bundle arguments = new Bundle();
        if ("connect".equals(command)) {
            request(requestText);
            arguments.putString("request", requestText);
        } else if (!"scan".equals(command)) {
            throw new Failure("INVALID_COMMAND");
        }
        Bundle result = ShellAccess.callProvider(
                "com.elrilin.roip.pocadmin.control",
                "wifi-" + command + "-v5", arguments);
        if (result == null ||
                !(result.get("result") instanceof String)) {
            throw new Failure("LEGACY_HELPER_UNAVAILABLE");
        }
        String text = (String) result.get("result");
        if (text.length() > MAX_REQUEST * 4) {
            throw new Failure("LEGACY_HELPER_UNAVAILABLE");
        }
        JSONTokener tokenizer = new JSONTokener(text);
        Object parsed = tokenizer.nextValue();
        if (!(parsed instanceof JSONObject) ||
                tokenizer.nextClean() != 0) {
            throw new Failure("LEGACY_HELPER_UNAVAILABLE");
        }
        return (JSONObject) parsed;
    }
    /**
     * Two modes. stage-request and stage-status stage a request and report on it. They need the
     * shell identity, run only on API 23 and earlier, and end with exit status 0 or 1. Otherwise
     * scan or connect runs and prints one line prefixed with ROIP_WIFI_V1.
     */
    public static void main(String[] arguments) {
        if (arguments.length > 0 &&
                ("stage-request".equals(arguments[0]) ||
                        "stage-status".equals(arguments[0]))) {
            try {
                requireShellIdentity();
                if (Build.VERSION.SDK_INT > 23) {
                    throw new Failure("INVALID_COMMAND");
                }
                if ("stage-request".equals(arguments[0]) &&
                        arguments.length == 3) {
                    // Watchdog: if staging from stdin has not finished within 12 seconds, the
                    // process exits with status 1. An interrupt ends the watchdog without exiting.
                    Thread deadline = new Thread(() -> {
                        try {
                            Thread.sleep(12_000);
                        } catch (
                        InterruptedException ignored) {
                            return;
                        }
                        System.exit(1);
                    }, "roip-wifi-input-deadline");
                    // Daemon, so the watchdog alone cannot keep the process running after staging
                    // ends.
                    deadline.setDaemon(true);
                    deadline.start();
                    // arguments[2] must parse as an int. A NumberFormatException goes to the catch
                    // below and is recorded as a staging failure.
                    WifiRequestStaging.receive(
                            System.in,
                            arguments[1],
                            Integer.parseInt(arguments[2]));
                } else if ("stage-status".equals(arguments[0]) &&
                        arguments.length == 2) {
                    System.out.println(
                            WifiRequestStaging.ready(arguments[1]));
                    System.out.flush();
                } else {
                    throw new Failure("INVALID_COMMAND");
                }
                System.exit(0);
            } catch (Throwable error) {
                // Errors from stage-status are printed. stage-request errors are recorded against
                // the staging path only when three arguments were given.
                if ("stage-status".equals(arguments[0])) {
                    System.out.println(
                            WifiRequestStaging.diagnostic(error));
                } else if (arguments.length == 3) {
                    WifiRequestStaging.recordFailure(
                            arguments[1], error);
                }
                System.exit(1);
            }
            return;
        }
        JSONObject response;
        try {
            requireShellIdentity();
            String command;
            String requestText = null;
            if (arguments.length == 1 &&
                    "scan".equals(arguments[0])) {
                command = "scan";
            } else if (arguments.length == 2 &&
                    "connect".equals(arguments[0])) {
                command = "connect";
                // The request file is read and deleted here, and only its text is passed on.
                requestText = requestFile(arguments[1]);
            } else {
                throw new Failure("INVALID_COMMAND");
            }
            // API 28 and earlier use the helper, while newer releases run in this process with the
            // shell context.
            response = Build.VERSION.SDK_INT <= 28
                    ? legacy(command, requestText)
                    : execute(shellContext(), command, requestText);
        } catch (Throwable thrown) {
            response = error(thrown);
        }
        // Both success and error responses go to stdout on one line, prefixed so the reader can
        // find them among other output.
        System.out.println("ROIP_WIFI_V1 " + response.toString());
        System.out.flush();
        // Always exits with status 0. The outcome is carried only in the printed JSON.
        System.exit(0);
    }
}
