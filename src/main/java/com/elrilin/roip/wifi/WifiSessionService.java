/*
 * Keeps a foreground service running while a caller does Wi-Fi work on API levels O through P;
 * other levels get a no-op handle. begin takes a new session number, starts the service with it
 * and waits up to four seconds for onStartCommand to mark that session ready. It then returns a
 * handle whose close calls end. The static fields under LOCK are shared by caller threads and
 * service callbacks: expected names the only session that may become ready.
 */
package com.elrilin.roip.wifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

public final class WifiSessionService extends Service {
    private static final String CHANNEL = "roip_wifi_setup";
    private static final Object LOCK = new Object();
    /**
     * next only grows; expected and ready are 0 when no session is active, and all three are
     * accessed only under LOCK.
     */
    private static long next;
    private static long expected;
    private static long ready;

    private final Handler expiry = new Handler(Looper.getMainLooper());

    static AutoCloseable begin(Context context) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return () -> {};
        }
        final long session;
        synchronized (LOCK) {
            session = ++next;
            expected = session;
        }
        Intent intent = new Intent(context, WifiSessionService.class).putExtra("session", session);
        try {
            context.startForegroundService(intent);
            long deadline = SystemClock.elapsedRealtime() + 4_000;
            synchronized (LOCK) {
                // Stops waiting when the service reports this session or when expected changes;
                // each wait uses the remaining time, so wakeups do not extend the deadline.
                while (ready != session && expected == session) {
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0) throw new IllegalStateException("Wi-Fi session unavailable");
                    LOCK.wait(remaining);
                }
                // Reached when a newer begin replaced expected, so this caller fails rather than
                // share that session.
                if (ready != session) throw new IllegalStateException("Wi-Fi session unavailable");
            }
            return () -> end(context, session);
        } catch (Exception failure) {
            // Clears the session and stops the service on any failure, including the timeout,
            // before rethrowing.
            end(context, session);
            throw failure;
        }
    }

    private static void end(Context context, long session) {
        synchronized (LOCK) {
            // An ended or replaced session is ignored, so it cannot stop a newer session's
            // service.
            if (expected != session) return;
            ready = 0;
            expected = 0;
            LOCK.notifyAll();
        }
        context.stopService(new Intent(context, WifiSessionService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notifications =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Configuração Wi-Fi", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Configurando Wi-Fi")
                .setContentText("Configuração do rádio pelo computador em andamento.")
                .setOngoing(true)
                .build();
        startForeground(7102, notification);
        // Stops the service after 70 seconds whatever the session state; onDestroy then clears
        // ready.
        expiry.postDelayed(this::stopSelf, 70_000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long session = intent == null ? 0 : intent.getLongExtra("session", 0);
        synchronized (LOCK) {
            // A start without the extra, or for an outdated session, stops only this start id.
            if (session == 0 || session != expected) {
                stopSelf(startId);
            } else {
                ready = session;
                LOCK.notifyAll();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Waking waiters with ready at 0 makes a begin still waiting fail.
        expiry.removeCallbacksAndMessages(null);
        synchronized (LOCK) {
            ready = 0;
            LOCK.notifyAll();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
