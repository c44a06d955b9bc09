/*
 * Gives Robolectric tests one lazily started EdgeServer, plus DYCustomSettings that point the
 * SDK's server URL and mobile connector at its ports. start() clears DYApi's static state, calls
 * setContextAndSecret and blocks until the result callback fills a queue. waitUntil and report
 * poll the main looper and the server's recorded reports for up to ten seconds.
 */
package com.weldevex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.engine.DYCustomSettings;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.EdgeServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts the edge stand-in once, and the SDK as a newly started app process would. */
public final class DYTestSupport {
    private static EdgeServer sServer;

    /**
     * Synchronized so that concurrent first calls start only one server. Ports of 0 let the system
     * pick free ones, which are read back through getHttpPort and getConnectorPort.
     */
    public static synchronized EdgeServer server() throws Exception {
        if (sServer == null) {
            sServer = EdgeServer.start(0, 0);
        }
        return sServer;
    }

    public static String base() throws Exception {
        return "http://localhost:" + server().getHttpPort();
    }

    public static DYCustomSettings settings() throws Exception {
        return new DYCustomSettings().setServerURL(base()).setMobileConnector("localhost", server().getConnectorPort());
    }

    /** Forgets DYApi's singleton and engine, as a new process of the app has none. */
    public static void newProcess() throws Exception {
        for (String name : new String[]{"sDYApi", "mEngine"}) {
            Field field = DYApi.class.getDeclaredField(name);
            field.setAccessible(true);
            // The null target works only for static fields, and both names must exist on DYApi or
            // getDeclaredField throws.
            field.set(null, null);
        }
    }

    public static DYSetSecretResult resultTo(final BlockingQueue<DYExperimentsState> queue) {
        return new DYSetSecretResult() {
            @Override
            public void onEnd(DYExperimentsState state) {
                queue.add(state);
            }
        };
    }

    /** Starts the SDK in a new process of the test's app and waits for the section. */
    public static DYApi start(String secret) throws Exception {
        newProcess();
        BlockingQueue<DYExperimentsState> results = new LinkedBlockingQueue<>();
        DYApi api = DYApi.setContextAndSecret(app(), secret, settings(), resultTo(results));
        // On a timeout take returns null, so this fails after ten seconds instead of hanging.
        assertNotNull(take(results));
        return api;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        return queue.poll(10, TimeUnit.SECONDS);
    }

    /** Runs the UI thread's work until the condition holds, for ten seconds at most. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each pass advances the main looper by 20 ms and then sleeps 10 ms of real time, so both
        // posted UI work and background threads make progress.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
        }
        // A last check after the deadline still passes a condition that became true during the
        // final sleep.
        assertTrue("condition not met in time", condition.call());
    }

    /** Waits for the stand-in to record the nth report (from 1) of the type from the user, or from anyone. */
    public static JSONObject report(String type, String uid, int nth) throws Exception {
        final List<JSONObject> found = new ArrayList<>();
        waitUntil(() -> {
            // Cleared on each poll because the list is rebuilt from a fresh copy returned by
            // getReports.
            found.clear();
            for (JSONObject report : server().getReports()) {
                if (type.equals(report.optString("type")) && (uid == null || uid.equals(report.optString("uid")))) {
                    found.add(report);
                }
            }
            return found.size() >= nth;
        });
        // For nth 2 this is the second match in recording order. An nth below 1 makes the wait end
        // at once, and get then throws.
        return found.get(nth - 1);
    }
}
