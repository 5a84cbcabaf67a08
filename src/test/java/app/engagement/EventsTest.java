/*
 * Robolectric tests for the tracking pipeline: uploading custom, identify and click events,
 * pausing while the editor is open, and how EventDispatcher batches, retries, drops and splits
 * payloads. Backend.received returns the decoded messages of one event type, and Backend.requests
 * counts the HTTP calls for one method and path. The dispatcher tests build their own
 * EventDispatcher so that uploads happen only when the test calls upload().
 */
package app.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.User;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void customEventIsUploadedAndTheReplyReachesTheSession() {
        GainsightPX px = Backend.started("demo-key");
        // The count is taken first, so the last await only passes for a fetch made after this
        // upload.
        int fetches = Backend.requests("GET /rte/v1/mobile/engagements/fetch");
        CustomPayload.CustomPayloadBuilder builder = new CustomPayload.CustomPayloadBuilder("checkout");
        builder.properties = Collections.singletonMap("total", (Object) 12);

        px.track(builder);

        Backend.await("the upload", () -> Backend.received(px, "CUSTOM").size() == 1);
        Map<?, ?> custom = (Map<?, ?>) ((Map<?, ?>) Backend.received(px, "CUSTOM").get(0).get("trackPayload")).get("customEventData");
        assertEquals("checkout", custom.get("name"));
        // The Integer 12 comes back as a Long after the JSON round trip.
        assertEquals(12L, ((Map<?, ?>) custom.get("properties")).get("total"));
        // The gainsight id is filled in from the reply to the upload.
        Backend.await("the gainsight id", () -> px.sessionManager.gainsightId != null);
        // after an answered upload the engagement module fetches
        Backend.await("an engagement fetch", () -> Backend.requests("GET /rte/v1/mobile/engagements/fetch") > fetches);
    }

    @Test
    public void identifyNamesTheUserAndGetsAnotherId() {
        GainsightPX px = Backend.started("demo-key");
        px.track(new CustomPayload.CustomPayloadBuilder("opened"));
        // The visitor's id has to exist first; otherwise the later change could not be told apart
        // from the first assignment.
        Backend.await("the visitor's id", () -> px.sessionManager.gainsightId != null);
        String visitorId = px.sessionManager.gainsightId;
        IdentifyPayload.IdentifyPayloadBuilder identify = new IdentifyPayload.IdentifyPayloadBuilder();
        identify.user = new User();
        identify.user.putValue("id", "u-1").putValue("Email", "ann@example.com");

        px.track(identify);

        Backend.await("the user's id", () -> !visitorId.equals(px.sessionManager.gainsightId));
        Map<?, ?> user = (Map<?, ?>) ((Map<?, ?>) Backend.received(px, "IDENTIFY").get(0).get("trackPayload")).get("user");
        // The Email value is sent under the key "usem".
        assertEquals("ann@example.com", user.get("usem"));
        // Tracking an identify builder that has no user throws a NullPointerException.
        assertThrows(NullPointerException.class, () -> px.track(new IdentifyPayload.IdentifyPayloadBuilder()));
    }

    @Test
    public void tapOnTheResumedActivityIsTrackedAsClick() {
        GainsightPX px = Backend.started("demo-key");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setText("Buy");
        activity.setContentView(button);
        // Idling the main looper lays out the button, so it has a size and a position on screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        float x = at[0] + button.getWidth() / 2f;
        // The touch point is the button's centre in screen coordinates.
        float y = at[1] + button.getHeight() / 2f;

        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A DOWN followed by an UP at the same point and time forms a tap on the button.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));

        Backend.await("the click", () -> Backend.received(px, "CLICK").size() == 1);
        Map<?, ?> click = (Map<?, ?>) ((Map<?, ?>) Backend.received(px, "CLICK").get(0).get("trackPayload")).get("clickEventData");
        Map<?, ?> tapped = (Map<?, ?>) ((List<?>) click.get("viewElements")).get(0);
        assertEquals(Button.class.getName(), tapped.get("className"));
        assertEquals("Buy", tapped.get("text"));
        // A single tap is reported with points equal to 1.
        assertEquals(1L, click.get("points"));
    }

    @Test
    public void eventsAreNeitherEvaluatedNorSentWhileTheEditorIsOpen() {
        GainsightPX px = Backend.started("demo-key");
        Robolectric.buildActivity(Activity.class).setup();
        // An intent with an editorurl parameter turns on the editor module, which is the second
        // module.
        px.onIntent(new android.content.Intent().setData(Uri.parse("app://px?editorurl=" + Uri.encode("https://editor.example/edit"))));
        EditorModule editor = (EditorModule) px.modules.get(1);
        assertTrue(editor.active);

        px.track(new CustomPayload.CustomPayloadBuilder("while-editing"));
        // After onStart the editor no longer blocks events.
        editor.onStart();
        px.track(new CustomPayload.CustomPayloadBuilder("after-editing"));

        Backend.await("the later event", () -> Backend.received(px, "CUSTOM").size() == 1);
        Map<?, ?> custom = (Map<?, ?>) ((Map<?, ?>) Backend.received(px, "CUSTOM").get(0).get("trackPayload")).get("customEventData");
        // Only the later event arrives, so the event tracked while editing was dropped, not held
        // back until afterwards.
        assertEquals("after-editing", custom.get("name"));
    }

    @Test
    public void batchSizeUploadsAtOnce() {
        GainsightPX px = Backend.started("demo-key");
        // With batchSize 2 the second event uploads the batch at once; the 3600-second interval
        // would not flush during the test.
        Map<String, Object> flush = Map.of("tracking", Map.of("flush", Map.of("batchSize", 2, "interval", 3600)));
        EventDispatcher dispatcher = (EventDispatcher) EventDispatcher.factory.create(new ProjectSettings(flush), px);
        String visitor = UUID.randomUUID().toString();

        dispatcher.track(event(visitor, "one"));
        dispatcher.track(event(visitor, "two"));

        Backend.await("the batch", () -> countFrom(visitor) == 2);
        // The interval is kept in milliseconds: 3600 s × 1000 = 3600000.
        assertEquals(3600000, dispatcher.flushInterval);
    }

    @Test
    public void uploadRules() throws Exception {
        GainsightPX px = Backend.started("demo-key");
        EventDispatcher dispatcher = memoryDispatcher(px);
        String visitor = UUID.randomUUID().toString();
        dispatcher.enqueue(event(visitor, "kept"));
        try {
            // a 429 or a 5xx keeps the batch, another 4xx drops it
            Backend.standIn().uploadStatus = 429;
            dispatcher.upload();
            assertEquals(1, dispatcher.queue.size());
            Backend.standIn().uploadStatus = 503;
            dispatcher.upload();
            assertEquals(1, dispatcher.queue.size());
            Backend.standIn().uploadStatus = 400;
            dispatcher.upload();
            assertEquals(0, dispatcher.queue.size());
        } finally {
            // The status is reset in finally so that a failed assertion does not leave it set for
            // the tests that follow.
            Backend.standIn().uploadStatus = 0;
        }

        // no network, no upload
        dispatcher.enqueue(event(visitor, "offline"));
        ConnectivityManager connectivity = (ConnectivityManager) px.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, upload() leaves the queue untouched.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dispatcher.upload();
        assertEquals(1, dispatcher.queue.size());
        // remove(1) takes the one queued entry off, and the next assertion depends on the queue
        // being empty.
        dispatcher.queue.remove(1);

        // a payload over 32000 bytes is dropped
        dispatcher.enqueue(event(visitor, "x".repeat(33000)));
        assertEquals(0, dispatcher.queue.size());

        // the queue keeps the newest 1000
        for (int i = 0; i < 1001; i++) {
            // 1001 events are added, one more than the queue can hold.
            dispatcher.enqueue(event(visitor, "n" + i));
        }
        assertEquals(1000, dispatcher.queue.size());
    }

    @Test
    public void largeQueueGoesOutInBodiesUnder475000Bytes() throws Exception {
        GainsightPX px = Backend.started("demo-key");
        EventDispatcher dispatcher = memoryDispatcher(px);
        String visitor = UUID.randomUUID().toString();
        for (int i = 0; i < 20; i++) {
            // Each event is over 30000 bytes: 15 of them are already 450000 and 16 would be
            // 480000, so one body holds at most 15 and the 20 need two posts.
            dispatcher.enqueue(event(visitor, "y".repeat(30000)));
        }
        int posts = Backend.requests("POST /rte/v1/mobile/track");

        dispatcher.upload();

        assertEquals(0, dispatcher.queue.size());
        assertEquals(20, countFrom(visitor));
        assertEquals(posts + 2, Backend.requests("POST /rte/v1/mobile/track"));
    }

    /** A dispatcher over a memory queue that uploads only when told to. */
    private static EventDispatcher memoryDispatcher(GainsightPX px) {
        // The memory queue keeps the events off disk, and the 3600000 ms interval keeps the
        // scheduler from flushing while the test runs.
        return new EventDispatcher(px.application, px.apiClient, px.serializer, px.executor, new PayloadQueue.MemoryPayloadQueue(), px.scheduler,
                3600000, 5000, px.logger, px.crypto, px.apiKey, px.callbacks, 3);
    }

    private static EngagementEvent event(String visitor, String name) {
        return new CustomPayload.CustomPayloadBuilder(name).create("demo-key", new Date(), null, "s-1", visitor, null, false);
    }

    private static int countFrom(String visitor) {
        // The received list is locked while counting so that messages still arriving do not race
        // with the loop.
        synchronized (Backend.standIn().received) {
            int count = 0;
            for (Map<String, Object> message : Backend.standIn().received) {
                count += visitor.equals(message.get("visitorId")) ? 1 : 0;
            }
            return count;
        }
    }
}
