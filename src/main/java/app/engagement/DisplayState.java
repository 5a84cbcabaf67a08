/*
 * Holds what is on screen: the engagement payload last shown, a volatile shown flag that other
 * threads may read, and the render folders. show() records the payload and starts a WebViewLoader
 * for it on the calling thread.
 */
package app.engagement;

import android.app.Activity;

import com.gainsight.px.mobile.Logger;

import java.io.File;

import org.json.JSONObject;

/**
 * The engagement on screen: whether one shows, and the render folder it is shown from.
 */
public class DisplayState implements PresentationController.PresentationCallback {

    public final Logger logger;
    /** The folder the render files are unzipped into. */
    public File dir;
    /** The folder under the files dir that EngagementManager names for render files. */
    public File filesRenderDir;
    public JSONObject payload;
    public volatile boolean shown;

    public DisplayState(Logger logger) {
        this.logger = logger;
    }

    public static void setShown(DisplayState state, boolean shown) {
        state.shown = shown;
    }

    /**
     * Shows the engagement in the dialog on the activity; runs on the main thread.
     */
    public void show(Activity activity, JSONObject engagement, EngagementDialog dialog, String renderVersion) {
        // Stored before loading starts, so the payload names the engagement even while its page is
        // still loading.
        this.payload = engagement;
        // The null fallback gives a null id, not an empty one, when the engagement has none.
        String engagementId = engagement.optString("engagementId", null);
        logger.info("Showing engagement %s with render version %s", engagementId, renderVersion);
        new WebViewLoader(this, new WebPresentationController(engagement), activity, dialog, engagementId).run();
    }
}
