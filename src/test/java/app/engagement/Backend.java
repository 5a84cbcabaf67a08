/*
 * Starts the library in tests as a host app does, against a local backend served from stubs/data,
 * and polls for the results. start resets the session singleton and builds a new GainsightPX;
 * started also waits for fetched settings. await advances Robolectric's main looper while polling
 * a condition. received and requests filter what the backend recorded, holding each list's lock
 * while reading.
 */
package app.engagement;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendStandIn;

import com.gainsight.px.mobile.GainsightPX;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library as a host app does, against the backend stand-in of stubs/.
 */
final class Backend {

    static BackendStandIn standIn;

    static BackendStandIn standIn() {
        // Created on first use and shared by every test in the JVM; an IOException at startup
        // becomes unchecked.
        if (standIn == null) {
            try {
                standIn = new BackendStandIn(new File("stubs/data"), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return standIn;
    }

    /** A start of the app: a new GainsightPX, and a new process's session manager. */
    static GainsightPX start(String apiKey) {
        // Clearing the singleton makes the next getInstance build a new session manager, as a
        // fresh process would.
        SessionManager.instance = null;
        return new GainsightPX(RuntimeEnvironment.getApplication(), apiKey, standIn().url());
    }

    /** Starts and waits for the settings from the stand-in. */
    static GainsightPX started(String apiKey) {
        GainsightPX px = start(apiKey);
        // fetchSettings adds timestamp to every map it stores, so its presence means settings were
        // fetched, in this run or in an earlier one with the same key.
        await("settings", () -> px.settings.containsKey("timestamp"));
        return px;
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls for up to 10 s of real time; each round advances the looper 20 ms and sleeps 20
        // ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // the fake clock moves with real time, so that delayed tasks of every looper run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** What the stand-in received from this start's visitor, of the given type. */
    static List<Map<String, Object>> received(GainsightPX px, String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (standIn().received) {
            for (Map<String, Object> message : standIn.received) {
                // Only messages from this instance's visitor count, which excludes those of other
                // tests sharing the backend.
                if (px.sessionManager.getVisitorId().equals(message.get("visitorId")) && type.equals(message.get("type"))) {
                    found.add(message);
                }
            }
        }
        return found;
    }

    /**
     * Counts exact matches among all requests the backend has seen, not only this instance's.
     */
    static int requests(String request) {
        synchronized (standIn().requests) {
            int count = 0;
            for (String seen : standIn.requests) {
                count += seen.equals(request) ? 1 : 0;
            }
            return count;
        }
    }
}
