/*
 * Runs WifiSessionService.begin on a worker thread, because begin waits for the service it starts,
 * and then plays that start through Robolectric with the captured intent. The tests cover a start
 * for another session, a newer begin that fails a waiting one with "Wi-Fi session unavailable", a
 * start timeout, and a close that stops the service only once. They also cover the service
 * stopping itself after seventy seconds, and begin starting no service at API levels 25 and 29.
 * setUp forces SDK_INT to 28 and tearDown restores the real value.
 */
package com.elrilin.roip.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiSessionServiceTest {
    /**
     * Field initializers run before setUp changes SDK_INT, so this keeps the real level for
     * tearDown.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // At level 28 begin starts a service, and the last test shows that 25 and 29 do not.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * begin blocks, so it runs on its own thread, and the FutureTask carries back the session or
     * the exception it threw.
     */
    private FutureTask<AutoCloseable> begin() {
        FutureTask<AutoCloseable> task =
                new FutureTask<>(() -> WifiSessionService.begin(application));
        new Thread(task).start();
        return task;
    }

    /**
     * Polls every 5 ms, for up to 5 s, for the start intent that begin sends from the worker
     * thread.
     */
    private Intent started() throws InterruptedException {
        long limit = System.currentTimeMillis() + 5_000;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) == null) {
            assertTrue("no service started", System.currentTimeMillis() < limit);
            Thread.sleep(5);
        }
        return intent;
    }

    /**
     * Creates the service from the intent and delivers one start command with flags 0 and start id
     * 1.
     */
    private static WifiSessionService start(Intent intent) {
        return Robolectric.buildService(WifiSessionService.class, intent).create()
                .startCommand(0, 1).get();
    }

    /**
     * Returns the message of the exception begin threw. A TimeoutException from get propagates and
     * fails the test.
     */
    private static String failure(FutureTask<AutoCloseable> task) throws Exception {
        try {
            task.get(5, TimeUnit.SECONDS);
            return "succeeded";
        } catch (ExecutionException failure) {
            return failure.getCause().getMessage();
        }
    }

    @Test
    public void sessionBeginsWhenItsServiceStartsAndEndsOnClose() throws Exception {
        FutureTask<AutoCloseable> task = begin();
        Intent intent = started();
        // A start for another session stops only itself and leaves the caller waiting.
        WifiSessionService stale = start(new Intent(intent).putExtra("session", 0L));
        assertTrue(shadowOf(stale).isStoppedBySelf());
        assertFalse(task.isDone());
        WifiSessionService service = start(intent);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Only the start with the matching intent lets begin return, and by then the service is in
        // the foreground.
        AutoCloseable session = task.get(5, TimeUnit.SECONDS);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        session.close();
        assertNotNull(shadowOf(application).getNextStoppedService());
        // A second close stops nothing, so closing twice has no further effect.
        session.close();
        assertNull("an ended session stops nothing", shadowOf(application).getNextStoppedService());
    }

    @Test
    public void newerSessionReplacesAWaitingOneAndTimeoutsFail() throws Exception {
        FutureTask<AutoCloseable> first = begin();
        Intent firstIntent = started();
        FutureTask<AutoCloseable> second = begin();
        Intent secondIntent = started();
        // The second begin fails the first before the first's service runs, and a late start with
        // the first intent then stops itself.
        assertEquals("Wi-Fi session unavailable", failure(first));
        assertTrue(shadowOf(start(firstIntent)).isStoppedBySelf());
        start(secondIntent);
        second.get(5, TimeUnit.SECONDS).close();

        FutureTask<AutoCloseable> late = begin();
        started();
        // The late session's service is never started, so the fake clock is advanced one second
        // per pass until begin gives up.
        while (!late.isDone()) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        assertEquals("Wi-Fi session unavailable", failure(late));
        assertNotNull("stopped after the timeout", shadowOf(application).getNextStoppedService());
    }

    @Test
    public void serviceExpiresAfterSeventySecondsAndOtherLevelsGetNoService() throws Exception {
        // The service gets no start command here, yet it still expires by itself.
        WifiSessionService service =
                Robolectric.buildService(WifiSessionService.class).create().get();
        // 69 seconds of main looper time leave the service running, and one more second stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(69));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());

        for (int level : new int[] {25, 29}) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
            // At these levels begin still returns a session that can be closed, but it starts no
            // service.
            WifiSessionService.begin(application).close();
            assertNull(shadowOf(application).getNextStartedService());
        }
    }
}
