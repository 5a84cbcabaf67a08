/*
 * Drives the engagement flow end to end under Robolectric. It starts BackendStandIn on the files
 * in stubs/data, builds GainsightPX against its URL, brings ShopActivity on screen and identifies
 * a user. It then polls through waitFor until the engagement store holds eng-checkout, tracks the
 * custom event "checkout", and polls again until a dialog shows and the backend has received a
 * CUSTOM message. Last it prints what the backend got and which engagement the dialog shows, then
 * stops the backend.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import app.engagement.CustomPayload;
import app.engagement.EngagementManager;
import app.engagement.IdentifyPayload;

import backend.BackendStandIn;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.User;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example host app, run under Robolectric against the backend stand-in of stubs/:
 * mvn test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * A single-button activity, enough to give the engagement dialog an activity to open on.
     */
    public static class ShopActivity extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            Button checkout = new Button(this);
            checkout.setText("Checkout");
            setContentView(checkout);
        }
    }

    @Test
    public void run() throws Exception {
        BackendStandIn standIn = new BackendStandIn(new File("stubs/data"), 0);
        GainsightPX px = new GainsightPX(RuntimeEnvironment.getApplication(), "demo-key", standIn.url());
        // setup() takes the activity through create, start and resume, so an activity is on screen
        // before any event is tracked.
        Robolectric.buildActivity(ShopActivity.class).setup();

        IdentifyPayload.IdentifyPayloadBuilder identify = new IdentifyPayload.IdentifyPayloadBuilder();
        identify.user = new User();
        identify.user.putValue("id", "ann").putValue("email", "ann@example.com");
        px.track(identify);

        // the first upload's answer names the user's id; the engagements for it follow
        EngagementManager engagements = (EngagementManager) px.modules.get(0);
        waitFor(() -> engagements.engagementStore.optJSONObject("metaData") != null
                && engagements.engagementStore.optJSONObject("metaData").has("eng-checkout"));
        px.track(new CustomPayload.CustomPayloadBuilder("checkout"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> standIn.received.stream().anyMatch(message -> "CUSTOM".equals(message.get("type"))));

        System.out.println("The stand-in received:");
        synchronized (standIn.received) {
            for (Map<String, Object> message : standIn.received) {
                System.out.println("  " + message.get("type") + " " + message.get("trackPayload"));
            }
        }
        System.out.println("Engagement dialog opened: " + dialog.isShowing() + ", showing "
                + engagements.displayState.payload.optString("engagementId"));
        standIn.stop();
    }

    /**
     * Polls the condition up to 500 times at about 20 ms each, so roughly ten seconds; after the
     * last round it returns without error whether or not the condition held.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // the fake clock moves with real time, so that delayed work runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real pause lets work on other threads, such as uploads and the backend, make
            // progress between idles.
            Thread.sleep(20);
        }
    }
}
