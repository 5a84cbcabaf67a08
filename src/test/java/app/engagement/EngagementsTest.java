/*
 * Robolectric tests for the engagement module: fetching, caching and syncing engagements,
 * downloading the render files, evaluating rules, showing the engagement dialog, the page bridge
 * and view throttling. Each test starts a client through Backend, takes the EngagementManager as
 * the first module and waits with Backend.await for the background work before it asserts. ready()
 * has to run before showCheckout(), because the checkout engagement and index.html must already be
 * on disk before the triggering event can open a dialog.
 */
package app.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngagementsTest {

    /** Starts, resumes an activity and waits for the engagements and the render files. */
    static GainsightPX ready() {
        // The activity is set up and resumed so that the modules have a current activity to show a
        // dialog over.
        GainsightPX px = Backend.started("demo-key");
        Robolectric.buildActivity(Activity.class).setup();
        // Tracking an event matters here: the engagement fetch follows an answered upload, as
        // EventsTest shows, so without it the metaData below would not fill.
        px.track(new CustomPayload.CustomPayloadBuilder("opened"));
        EngagementManager manager = (EngagementManager) px.modules.get(0);
        // Both conditions are needed: a matching event can only show a dialog once the engagement
        // is stored and index.html exists in the display directory.
        Backend.await("engagements and render files", () -> manager.engagementStore.optJSONObject("metaData").has("eng-checkout")
                && new File(manager.displayState.dir, "index.html").exists());
        return px;
    }

    static Dialog showCheckout(GainsightPX px) {
        px.track(new CustomPayload.CustomPayloadBuilder("checkout"));
        // getLatestDialog is null until a dialog is created, so the null check comes before
        // isShowing.
        Backend.await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void renderFilesAreDownloadedOncePerVersion() throws Exception {
        GainsightPX px = Backend.started("demo-key");
        EngagementManager manager = (EngagementManager) px.modules.get(0);
        // The download is complete only once index.html is unpacked and the render version "1" has
        // been written to the prefs.
        Backend.await("the render files", () -> new File(manager.cacheDir, "render/index.html").exists()
                && "1".equals(manager.prefs.getString("gainsight_render_version", null)));
        int downloads = Backend.requests("GET /render.zip");

        // Applying the same settings again must not download the render zip a second time, because
        // the stored version already matches.
        manager.onSettingsChanged(px.settings, px);
        // The pause gives a download time to start, so an unchanged request count means none was
        // made.
        Thread.sleep(300);

        assertEquals(downloads, Backend.requests("GET /render.zip"));
    }

    @Test
    public void engagementsAreFetchedKeptAndSynced() throws Exception {
        GainsightPX px = ready();
        EngagementManager manager = (EngagementManager) px.modules.get(0);
        File list = new File(manager.filesDir, manager.listFileName);
        // String.valueOf means a null result counts as not yet written rather than throwing.
        Backend.await("the list file", () -> String.valueOf(IoUtils.read(list)).contains("eng-help"));

        // a later start reads the list file
        GainsightPX later = Backend.start("demo-key");
        // This is asserted right after start without waiting, so the store has to be filled from
        // the list file on disk and not from a fetch.
        assertTrue(((EngagementManager) later.modules.get(0)).engagementStore.getJSONObject("metaData").has("eng-checkout"));

        // a sync brings back what changed and drops what is gone
        JSONObject metaData = manager.engagementStore.getJSONObject("metaData");
        // The local copy is moved to version "2" and a copy of eng-help is added as eng-gone, an
        // id the server does not return.
        metaData.getJSONObject("eng-checkout").getJSONObject("engagement").getJSONObject("engagementPayload").put("engagementVersion", "2");
        metaData.put("eng-gone", new JSONObject(metaData.getJSONObject("eng-help").toString()).put("id", "eng-gone"));
        manager.syncEngagements();
        // The await reads the metaData reference taken above, so the sync must change that same
        // object in place for this to end.
        Backend.await("the sync", () -> !metaData.has("eng-gone"));
        // The server's version "3" replaces the local "2".
        assertEquals("3", metaData.getJSONObject("eng-checkout").getJSONObject("engagement")
                .getJSONObject("engagementPayload").getString("engagementVersion"));

        // a new gainsight id clears the store
        manager.onValue("another-id", px.sessionManager.gainsightId);
        assertEquals(0, manager.engagementStore.getJSONObject("metaData").length());
        assertFalse(list.exists());
    }

    @Test
    public void matchingEventShowsTheEngagementDialog() throws Exception {
        GainsightPX px = ready();
        EngagementManager manager = (EngagementManager) px.modules.get(0);

        Dialog dialog = showCheckout(px);

        assertTrue(manager.displayState.shown);
        assertEquals("eng-checkout", manager.displayState.payload.getString("engagementId"));
        String loaded = shadowOf(manager.activeView.webView).getLastLoadedUrl();
        // Only the paths are compared, so any query or fragment on the loaded URL does not change
        // the result.
        assertEquals(new File(manager.displayState.dir, "index.html").toURI().getPath(), android.net.Uri.parse(loaded).getPath());
        // The page bridge is registered under the name "gpx", and the object behind it is the
        // dialog itself.
        assertSame(manager.activeView, shadowOf(manager.activeView.webView).getJavascriptInterface("gpx"));
        // the dialog has the style gpx_eng_dialog: translucent
        android.util.TypedValue translucent = new android.util.TypedValue();
        // resolveAttribute follows references because of the true argument, and a nonzero data
        // field means the flag is set.
        assertTrue(dialog.getContext().getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, translucent, true));
        assertTrue(translucent.data != 0);

        // while it shows, events are not evaluated
        EngagementDialog shown = manager.activeView;
        // onTrack is called directly with another checkout event, and the pause allows for any
        // evaluation it starts.
        manager.onTrack(new CustomPayload.CustomPayloadBuilder("checkout").create("demo-key", new Date(), null, px.sessionManager.getSessionId(), "v", null, false));
        Thread.sleep(100);
        // The same dialog object is still active, so no second dialog replaced it.
        assertSame(shown, manager.activeView);

        // without index.html nothing shows and the state is reset
        dialog.dismiss();
        assertTrue(new File(manager.displayState.dir, "index.html").delete());
        // With index.html deleted, asking to show eng-help has to fail with a toast rather than
        // opening a dialog.
        manager.acceptsJson(manager.engagementStore.getJSONObject("metaData").getJSONObject("eng-help").getJSONObject("engagement"));
        Backend.await("the refusal", () -> "No Index File".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(manager.displayState.shown);
        // The latest dialog is still the dismissed one, so no new dialog was created.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pageMessagesReachTheBridge() throws Exception {
        GainsightPX px = ready();
        EngagementManager manager = (EngagementManager) px.modules.get(0);
        Dialog dialog = showCheckout(px);
        EngagementDialog bridge = manager.activeView;

        // A message that is not JSON has to be ignored without throwing, or the rest of the test
        // would not run.
        bridge.postMessage("not json");
        bridge.postMessage("{\"action\":\"engagementViewed\",\"properties\":{\"trackingType\":\"engagementViewed\"}}");
        // The viewed action records the current session id under the engagement in history and
        // writes the history into the list file.
        assertTrue(manager.history.getJSONObject("eng-checkout").has(px.sessionManager.getSessionId()));
        assertTrue(IoUtils.read(new File(manager.filesDir, manager.listFileName)).contains("\"history\":{\"eng-checkout\""));
        Backend.await("the engagement event", () -> Backend.received(px, "ENGAGEMENT").size() == 1);
        Map<?, ?> tracking = (Map<?, ?>) ((Map<?, ?>) Backend.received(px, "ENGAGEMENT").get(0).get("trackPayload")).get("engagementTracking");
        assertEquals("eng-checkout", tracking.get("engagementId"));
        // The action is upper-cased in the ENGAGEMENT event.
        assertEquals("ENGAGEMENTVIEWED", tracking.get("action"));

        bridge.postMessage("{\"action\":\"openExternalLink\",\"properties\":{\"link\":\"https://shop.example/help\"}}");
        // The link has to be opened in an ACTION_VIEW intent that carries the link unchanged as
        // its data.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/help", opened.getDataString());

        bridge.postMessage("{\"action\":\"closeWebView\"}");
        Backend.await("the dialog to close", () -> !dialog.isShowing());
        assertFalse(manager.displayState.shown);
        // Closing resets the display state and clears activeView.
        assertNull(manager.activeView);
        // an activity that the app restarts for the engagement after it closed
        Robolectric.buildActivity(Activity.class, new Intent().putExtra("com.gainsight.px.mobile.isEngagementFromRestart", true)).setup();
        // Starting with the restart extra after activeView was cleared must not log a
        // NullPointerException.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.throwable instanceof NullPointerException));
    }

    @Test
    public void ruleBranches() throws Exception {
        // The evaluator runs on its own store without a client, so every branch can be checked
        // without waiting.
        RuleEvaluator rules = new RuleEvaluator(new RuleStore());
        JSONObject store = new JSONObject().put("metaData", new JSONObject()).put("triggers", new JSONObject())
                .put("history", new JSONObject().put("eng-help", new JSONObject().put("s-viewed", new JSONArray().put(1L))));
        JSONArray engagements = new JSONArray(new String(java.nio.file.Files.readAllBytes(new File("stubs/data/engagements.json").toPath())));
        rules.update(new Logger("test"), engagements, store, null);

        // The last argument permits a result; the same event with false gives null, which is the
        // capped case.
        assertEquals("eng-checkout", rules.evaluate(custom("checkout"), store, "s-1", true));
        assertNull("no match", rules.evaluate(custom("browse"), store, "s-1", true));
        assertNull("capped", rules.evaluate(custom("checkout"), store, "s-1", false));
        EventPayload.EventPayloadBuilder screen = new EventPayload.EventPayloadBuilder();
        screen.type = EngagementEvent.PayloadType.SCREEN;
        screen.setPayload(new TrackPayload().setScreenEventData(new com.gainsight.px.mobile.ScreenEventData("checkout", "Checkout")));
        // A screen event whose name matches the checkout rule still fails, because that rule only
        // applies to custom events.
        assertNull("other type", rules.evaluate(screen.create("k", new Date(), null, "s-1", "v", null, true), store, "s-1", true));
        screen.setPayload(new TrackPayload().setScreenEventData(new com.gainsight.px.mobile.ScreenEventData("HelpActivity", "Help")));
        EngagementEvent help = screen.create("k", new Date(), null, "s-1", "v", null, true);
        assertEquals("eng-help", rules.evaluate(help, store, "s-1", true));
        assertNull("already viewed", rules.evaluate(help, store, "s-viewed", true));
        // The third argument lists ids to remove, so eng-help stops matching afterwards.
        rules.update(new Logger("test"), null, store, new JSONArray().put("eng-help"));
        assertNull("removed", rules.evaluate(help, store, "s-1", true));
    }

    @Test
    public void throttlingTimeIsInMilliseconds() throws Exception {
        GainsightPX px = ready();
        EngagementManager manager = (EngagementManager) px.modules.get(0);
        manager.throttlingSize = 1;
        manager.viewRecords.clear();
        // With a limit of one view, a record from one second ago fills the throttling window.
        manager.viewRecords.add(new EngagementManager.ViewRecord("eng-help", "old", System.currentTimeMillis() - 1000));

        px.track(new CustomPayload.CustomPayloadBuilder("checkout"));
        Thread.sleep(300);
        assertNull("capped", manager.activeView);

        manager.viewRecords.set(0, new EngagementManager.ViewRecord("eng-help", "old",
                System.currentTimeMillis() - manager.throttlingTimeMillis - 1000));
        showCheckout(px);
        assertNotSame(null, manager.activeView);
    }

    private static EngagementEvent custom(String name) {
        // Session "s-1" matches the session id passed to evaluate in ruleBranches.
        return new CustomPayload.CustomPayloadBuilder(name).create("k", new Date(), null, "s-1", "v", null, false);
    }
}
