/*
 * Robolectric tests of the editor module as driven by a deep link and by messages from its web
 * page. open passes LINK through onIntent and takes the editor at module index 1; lastMessage
 * idles the main looper and parses the last window.postMessage script the web view evaluated. The
 * tests cover opening, reopening and closing the overlay, each page action and its effect on
 * module state, recording taps that map a view and move the highlight, and previewing an
 * engagement until its end is reported back. Each test starts the library against the shared local
 * backend.
 */
package app.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.gainsight.px.mobile.GainsightPX;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class EditorTest {

    /**
     * The link carries the editor page URL, encoded, and a token, and both are expected to reach
     * the loaded page.
     */
    static final Intent LINK = new Intent(Intent.ACTION_VIEW,
            Uri.parse("app://px?editorurl=" + Uri.encode("https://editor.example/edit") + "&token=abc"));

    static EditorModule open(GainsightPX px) {
        px.onIntent(LINK);
        // Index 1 is the editor module, in the order the GainsightPX constructor adds modules.
        return (EditorModule) px.modules.get(1);
    }

    /** The last message the page got, as JSON. */
    static JSONObject lastMessage(EditorModule editor) throws Exception {
        // Idled first, so that posted messages have been evaluated before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(editor.editorView.webView).getLastEvaluatedJavascript();
        // Strips the window.postMessage( prefix and the , '*') suffix; for example
        // window.postMessage({"a":1}, '*') yields {"a":1}.
        return new JSONObject(script.substring("window.postMessage(".length(), script.lastIndexOf(", '*')")));
    }

    @Test
    public void deepLinkOpensTheEditorOverlay() throws Exception {
        // LinkActivity reads px from its static field, so it is set before the activity is built.
        GainsightPX px = LinkActivity.px = Backend.started("demo-key");
        // A first activity is set up and paused, so the link activity resumes on top of another
        // one.
        Robolectric.buildActivity(Activity.class).setup().pause();

        // the link opens an activity that hands it on in onCreate
        Activity activity = Robolectric.buildActivity(LinkActivity.class, LINK).setup().get();

        EditorModule editor = (EditorModule) px.modules.get(1);
        EditorBridge bridge = editor.editorView;
        // The overlay container hangs directly on the link activity's decor view, and the bridge
        // itself is the page's gpxeditor JavaScript interface.
        assertSame(activity.getWindow().getDecorView(), bridge.container.getParent());
        assertSame(bridge, shadowOf(bridge.webView).getJavascriptInterface("gpxeditor"));
        // The loaded URL keeps the link's host and token and adds productKey, from the API key,
        // and sdkVer.
        Uri loaded = Uri.parse(shadowOf(bridge.webView).getLastLoadedUrl());
        assertEquals("editor.example", loaded.getHost());
        assertEquals("abc", loaded.getQueryParameter("token"));
        assertEquals("demo-key", loaded.getQueryParameter("productKey"));
        assertEquals("1.2.1", loaded.getQueryParameter("sdkVer"));

        // the same link again changes nothing
        px.onIntent(LINK);
        assertSame(bridge.webView, editor.editorView.webView);
        // a link to another host gets the editor of the settings
        px.onIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://px?editorurl=" + Uri.encode("https://other.example/edit") + "&token=abc")));
        assertEquals("editor.example", Uri.parse(shadowOf(bridge.webView).getLastLoadedUrl()).getHost());

        // a new screen while it is open: the page hears of it
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("scope_changed", lastMessage(editor).getString("action"));

        // a load error of the editor page closes it
        bridge.new EditorWebViewClient(editor.currentUrl).onReceivedError(bridge.webView, -2, "offline", editor.currentUrl);
        // An onReceivedError for the current URL shows the error toast, clears active and detaches
        // the container.
        assertEquals("Error loading Editor", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.active);
        assertNull(bridge.container);

        // no link at all
        px.onIntent(new Intent(Intent.ACTION_VIEW));
        // An intent without data ends in a toast rather than an exception.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to load Editor"));

        // settings turning the editor off close it, also while no activity is resumed
        open(px);
        // Pausing leaves no resumed activity while the editor is open.
        next.pause();
        // onSettingsChanged is called directly instead of through a fetch; active drops at once,
        // but the container is removed only after the looper is idled.
        editor.onSettingsChanged(new ProjectSettings(Map.of("editor", Map.of("enabled", false))), px);
        assertFalse(editor.active);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(bridge.container);
    }

    /**
     * The activity the link launches; it forwards its launching intent to px in onCreate.
     */
    public static class LinkActivity extends Activity {
        static GainsightPX px;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            px.onIntent(getIntent());
        }
    }

    @Test
    public void pageMessagesDriveTheEditor() throws Exception {
        GainsightPX px = Backend.started("demo-key");
        Robolectric.buildActivity(Activity.class).setup();
        EditorModule editor = open(px);
        EditorBridge bridge = editor.editorView;

        // editor_ready is answered with scope_changed, naming the resumed activity's class and its
        // orientation.
        bridge.postMessage("{\"action\":\"editor_ready\"}");
        JSONObject scope = lastMessage(editor);
        assertEquals("scope_changed", scope.getString("action"));
        assertEquals("Activity", scope.getJSONObject("params").getString("screen_name"));
        assertEquals("portrait", scope.getJSONObject("params").getString("orientation"));

        // Page units are scaled by density 2 (xhdpi) and shifted down by the web view's visible
        // top: x 10, y 20, width 30, height 40 give Rect(20, 40 + top, 80, 120 + top).
        bridge.postMessage("{\"action\":\"touch_area\",\"params\":{\"areas\":[{\"rect\":{\"x\":10,\"y\":20,\"width\":30,\"height\":40}}]}}");
        // top is the web view's visible top when it has a visible rect, and 0 otherwise.
        int top = bridge.webView.getGlobalVisibleRect(new Rect()) ? bridge.visibleRect.top : 0;
        assertEquals(new Rect(20, 40 + top, 80, 120 + top), editor.touchRects.get(0));

        // Recording sets pending and rectsEnabled and applies the highlight colour #FF0000, which
        // equals Color.RED.
        bridge.postMessage("{\"action\":\"editor_state_recording\",\"params\":{\"highlight\":{\"color\":\"#FF0000\",\"width\":3}}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.pending);
        assertTrue(editor.rectsEnabled);
        assertEquals(Color.RED, bridge.highlightView.style.color);

        bridge.postMessage("{\"action\":\"preview_mapper\",\"params\":{\"highlight\":{\"color\":\"#00FF00\",\"width\":1},"
                + "\"rect\":[{\"x\":5,\"y\":5,\"width\":10,\"height\":10}]}}");
        shadowOf(Looper.getMainLooper()).idle();
        // x 5, y 5, width 10, height 10 doubles to Rect(10, 10, 30, 30), with no visible-top
        // offset for highlights.
        assertEquals(new Rect(10, 10, 30, 30), bridge.highlightView.highlights.get(0).bounds);
        // without params, or without a highlight style
        String rectOnly = "{\"action\":\"preview_mapper\",\"params\":{\"rect\":[{\"x\":1,\"y\":1,\"width\":1,\"height\":1}]}}";
        // Highlights accumulate: after these two messages the count is 2, and clear_mapper then
        // empties the list.
        bridge.postMessage("{\"action\":\"preview_mapper\"}");
        bridge.postMessage(rectOnly);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, bridge.highlightView.highlights.size());
        bridge.postMessage("{\"action\":\"clear_mapper\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.highlightView.highlights.isEmpty());

        bridge.postMessage("{\"action\":\"editor_state_default\"}");
        assertFalse(editor.pending);

        // A message with text but no action is shown as a toast.
        bridge.postMessage("{\"message\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // An unknown action is answered with the same action name and status false.
        bridge.postMessage("{\"action\":\"bogus\"}");
        JSONObject answer = lastMessage(editor);
        assertEquals("bogus", answer.getString("action"));
        assertFalse(answer.getBoolean("status"));

        // rects that arrive just before the exit
        bridge.postMessage(rectOnly);
        // exit right after new rects still ends with active false once the looper runs.
        bridge.postMessage("{\"action\":\"exit\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.active);
    }

    @Test
    public void recordingTapSendsTheMappedViewAndMovesHighlight() throws Exception {
        GainsightPX px = Backend.started("demo-key");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        activity.setContentView(button);
        EditorModule editor = open(px);
        EditorBridge bridge = editor.editorView;
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // The centre of the button in screen coordinates, the point the taps use.
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        // Snapshot of the last script, so the next assertion can show that a tap outside recording
        // sends nothing.
        String before = shadowOf(bridge.webView).getLastEvaluatedJavascript();

        // not recording: the tap is the page's
        assertFalse(touch(bridge, MotionEvent.ACTION_UP, x, y));
        assertEquals(before, shadowOf(bridge.webView).getLastEvaluatedJavascript());

        bridge.postMessage("{\"action\":\"editor_state_recording\",\"params\":{\"highlight\":{\"color\":\"#FF0000\",\"width\":3}}}");
        // This area's fields sit at the top level rather than under rect, and
        // touchRects.get(0).top + 1 then falls just inside it.
        bridge.postMessage("{\"action\":\"touch_area\",\"params\":{\"areas\":[{\"x\":0,\"y\":0,\"width\":1,\"height\":1}]}}");
        // inside a touch area the page keeps the tap
        assertTrue(touch(bridge, MotionEvent.ACTION_UP, 1, editor.touchRects.get(0).top + 1));

        // While recording, a move over the button is consumed and draws one highlight.
        assertTrue(touch(bridge, MotionEvent.ACTION_MOVE, x, y));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bridge.highlightView.highlights.size());

        // Releasing over the button sends mapped with the view tree, Button first, and its frame
        // in page units; a 200 px wide button reports width 100 at density 2.
        assertTrue(touch(bridge, MotionEvent.ACTION_UP, x, y));
        JSONObject mapped = lastMessage(editor);
        assertEquals("mapped", mapped.getString("action"));
        JSONObject params = mapped.getJSONObject("params");
        assertEquals(Button.class.getName(), params.getJSONArray("viewElements").getJSONObject(0).getString("className"));
        assertEquals(button.getWidth() / 2, params.getJSONObject("rect").getInt("width"));
    }

    @Test
    public void previewShowsTheEngagementAndReportsItsEnd() throws Exception {
        // EngagementsTest.ready gives a started instance whose engagement store holds eng-help
        // under metaData.
        GainsightPX px = EngagementsTest.ready();
        EditorModule editor = open(px);
        EngagementManager manager = (EngagementManager) px.modules.get(0);
        JSONObject engagement = manager.engagementStore.getJSONObject("metaData").getJSONObject("eng-help").getJSONObject("engagement");

        // The page asks for a preview by sending the engagement JSON as its params.
        editor.editorView.postMessage(new JSONObject().put("action", "preview_engagement").put("params", engagement).toString());
        // The engagement dialog shows asynchronously, so the test polls for it.
        Backend.await("the preview", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Closing the engagement's web view ends the preview, and the editor then tells the page
        // preview_completed with the engagement_id.
        manager.activeView.postMessage("{\"action\":\"closeWebView\"}");

        JSONObject completed = lastMessage(editor);
        assertEquals("preview_completed", completed.getString("action"));
        assertEquals("eng-help", completed.getJSONObject("params").getString("engagement_id"));
    }

    /**
     * Sends one synthetic event, with equal down and event times, straight to the overlay
     * container; the result is whether the container consumed it.
     */
    private static boolean touch(EditorBridge bridge, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return bridge.container.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
