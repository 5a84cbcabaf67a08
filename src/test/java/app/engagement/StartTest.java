/*
 * Robolectric tests for client start: how the modules are wired, how the fetched configuration is
 * applied, cached, expired and refused, how it moves the proxy URL and the session rules, how
 * lifecycle events reach the modules, and what happens when the client is disabled. Each test
 * picks an API key for which Backend serves a different configuration, and waits on visible state
 * because the settings are applied in the background.
 */
package app.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.GainsightPX;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startJoinsTheModulesAndAppliesFetchedSettings() throws Exception {
        GainsightPX px = Backend.started("demo-key");

        assertEquals(2, px.modules.size());
        // The same callbacks object listens to both sessions and API replies.
        assertSame(px.callbacks, px.sessionManager.sessionListener);
        assertSame(px.callbacks, px.apiClient.listener);
        // The modules only become enabled once the fetched settings have been applied.
        Backend.await("modules enabled by the settings", () -> px.modules.get(0).isEnabled() && px.modules.get(1).isEnabled());
        assertEquals(Backend.standIn.url(), px.apiClient.connector.baseUrl);
        // fresh settings are cached for the next start
        assertEquals(px.settings, px.settingsFactory.get());
    }

    @Test
    public void laterStartUsesCachedSettingsUntilTheyExpire() throws Exception {
        Backend.started("demo-key");
        int fetches = Backend.requests("GET /rte/v2/mobile/config");

        GainsightPX fresh = Backend.start("demo-key");
        // The cached settings carry a timestamp, and while it is fresh the next start makes no
        // fetch.
        assertTrue(fresh.settings.containsKey("timestamp"));
        Thread.sleep(300);
        assertEquals(fetches, Backend.requests("GET /rte/v2/mobile/config"));

        // expired cached settings are fetched again at once
        Map<String, Object> expired = new java.util.LinkedHashMap<>(fresh.settings);
        // Setting the timestamp to 1 makes the cached settings expire, which forces a fetch on the
        // next start.
        expired.put("timestamp", 1L);
        fresh.settingsFactory.set(new ProjectSettings(expired));
        GainsightPX later = Backend.start("demo-key");
        // The default of 1 keeps the await waiting until the fetched settings, with a newer
        // timestamp, are applied.
        Backend.await("a new fetch", () -> later.settings.getLong("timestamp", 1) > 1);
        assertEquals(fetches + 1, Backend.requests("GET /rte/v2/mobile/config"));
    }

    @Test
    public void failedFetchKeepsTheCurrentSettings() throws Exception {
        int fetches = Backend.requests("GET /rte/v2/mobile/config");
        GainsightPX px = Backend.start("unknown-key");
        Backend.await("the refused fetch", () -> Backend.requests("GET /rte/v2/mobile/config") > fetches);
        Thread.sleep(200);
        assertFalse(px.settings.isValid());
        // A refused fetch leaves the settings invalid and caches nothing.
        assertNull(px.settingsFactory.get());
    }

    @Test
    public void settingsMoveTheProxyAndTheSessionRules() throws Exception {
        GainsightPX px = Backend.started("relay-key");
        // Persistence turning off shows that the session settings from the configuration have been
        // applied.
        Backend.await("session settings", () -> !px.sessionManager.persistenceEnabled);

        assertEquals(Backend.standIn.url() + "/relay", px.apiClient.connector.baseUrl);
        // The session timeout comes from the configuration as 1000 ms.
        assertEquals(1000, px.sessionManager.timeoutMillis);
    }

    @Test
    public void sessionsStartAndTimeOut() throws Exception {
        GainsightPX px = Backend.started("relay-key");
        Backend.await("session settings", () -> !px.sessionManager.persistenceEnabled);
        // the settings upload every event (batchSize 1) to the relay, which the stand-in doesn't serve:
        // move back so that the events arrive
        px.apiClient.connector.setBaseUrl(Backend.standIn.url());

        px.track(new CustomPayload.CustomPayloadBuilder("first"));
        String first = px.sessionManager.sessionId;
        // Sleeping 1100 ms, more than the 1000 ms timeout, makes the second event start a new
        // session.
        Thread.sleep(1100);
        px.track(new CustomPayload.CustomPayloadBuilder("second"));

        Backend.await("two sessions", () -> Backend.received(px, "SESSION_INITIALIZED").size() == 2);
        assertNotEquals(first, px.sessionManager.sessionId);
        Backend.await("the custom events", () -> Backend.received(px, "CUSTOM").size() == 2);
        List<Map<String, Object>> custom = Backend.received(px, "CUSTOM");
        assertEquals(first, custom.get(0).get("sessionId"));
        // Each custom event carries the id of the session it was tracked in.
        assertEquals(px.sessionManager.sessionId, custom.get(1).get("sessionId"));
        assertEquals(px.sessionManager.getVisitorId(), custom.get(1).get("visitorId"));
        // without persistence the session id stays out of the prefs
        SharedPreferences prefs = IoUtils.getPrefs(RuntimeEnvironment.getApplication(), "relay-key");
        // With persistence off, the session id is not written to the prefs.
        assertNull(prefs.getString("px-session-id", null));
    }

    @Test
    public void lifecycleReachesModulesAndTracksScreens() throws Exception {
        GainsightPX px = Backend.started("demo-key");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertSame(activity, px.modules.get(0).getActivity());
        // The screen name is the simple class name, while the event below carries the full class
        // name.
        assertEquals("Activity", px.tracker.screenTracker.currentScreen.screenName());
        Backend.await("the screen event", () -> Backend.received(px, "SCREEN").size() == 1);
        Map<?, ?> screen = (Map<?, ?>) ((Map<?, ?>) Backend.received(px, "SCREEN").get(0).get("trackPayload")).get("screenEventData");
        assertEquals("android.app.Activity", screen.get("screenClass"));
    }

    @Test
    public void clientDisabledStopsEveryModule() throws Exception {
        GainsightPX px = Backend.started("disabled-key");

        assertFalse(px.tracker.enabled);
        for (Module module : px.modules) {
            // A client disabled by its configuration turns off the tracker and every module.
            assertFalse(module.isEnabled());
        }
    }

}
