/*
 * Carries the engagement JSON that ShowDialogRunnable posts to the page. It allows presenting only
 * when the render folder exists as a directory and an engagement is given; otherwise it logs and
 * refuses.
 */
package app.engagement;

import com.gainsight.px.mobile.Logger;

import java.io.File;

import org.json.JSONObject;

/**
 * Shows an engagement in a web view, from the render folder's page.
 */
public class WebPresentationController implements PresentationController {

    public final JSONObject engagementData;

    public WebPresentationController(JSONObject engagementData) {
        this.engagementData = engagementData;
    }

    @Override
    public boolean canPresent(Logger logger, File renderDir, JSONObject engagement) {
        if (renderDir == null || !renderDir.isDirectory() || engagement == null) {
            logger.info("No render files to show the engagement with");
            return false;
        }
        return true;
    }
}
