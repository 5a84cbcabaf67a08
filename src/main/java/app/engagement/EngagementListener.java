/*
 * Callback interface through which a shown engagement reports what the user did with it, and that
 * its session ended.
 */
package app.engagement;

import org.json.JSONObject;

/**
 * Told what a shown engagement does, and when it closes.
 */
public interface EngagementListener {

    void reportEvent(JSONObject engagement, EngagementAction action, JSONObject properties);

    void onSessionClosed(String engagementId);

    enum EngagementAction {
        ENGAGEMENTVIEWED,
        CLOSEWEBVIEW,
        OPENEXTERNALLINK
    }
}
