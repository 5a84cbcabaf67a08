/*
 * Interface that checks a render folder and an engagement before presenting; PresentationCallback
 * marks the type that keeps the on-screen state.
 */
package app.engagement;

import com.gainsight.px.mobile.Logger;

import java.io.File;

import org.json.JSONObject;

/**
 * Decides whether an engagement can be shown from the render folder.
 */
public interface PresentationController {

    boolean canPresent(Logger logger, File renderDir, JSONObject engagement);

    /**
     * Keeps the state of the engagement on screen.
     */
    interface PresentationCallback {
    }
}
