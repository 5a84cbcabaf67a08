/*
 * Maintains the store through RuleStore and picks engagements for events. update() applies added
 * and removed engagements. evaluate() looks up the event's trigger key, then returns the first
 * candidate still in metaData that has no view recorded for this session in the store's history.
 */
package app.engagement;

import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ValueMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the store's engagements up to date and finds the one that a tracked event triggers.
 */
public class RuleEvaluator {

    public final RuleStore ruleStore;

    public RuleEvaluator(RuleStore ruleStore) {
        this.ruleStore = ruleStore;
    }

    /**
     * Puts each engagement into the store, and takes the removed ids out of it.
     */
    public void update(Logger logger, JSONArray engagements, JSONObject store, JSONArray removed) throws JSONException {
        // The store must already hold metaData and triggers objects, or RuleStore throws
        // JSONException; removals run after puts, so an id in both lists ends up removed.
        for (int i = 0; engagements != null && i < engagements.length(); i++) {
            ruleStore.put(store, engagements.getJSONObject(i));
        }
        for (int i = 0; removed != null && i < removed.length(); i++) {
            ruleStore.remove(store, removed.getString(i));
        }
        logger.debug("Engagements in store: %s", store.getJSONObject("metaData").length());
    }

    /**
     * The id of an engagement whose trigger matches the event and that was not viewed in this
     * session, or null; null too when no engagement is allowed now.
     */
    public String evaluate(EngagementEvent event, JSONObject store, String sessionId, boolean allowed) {
        if (!allowed) {
            return null;
        }
        // E.g. a custom event named "checkout" looks up "CUSTOM:checkout"; a SCREEN event uses its
        // screenName instead.
        JSONArray ids = ruleStore.candidates(store, RuleStore.key(event.type().name(), nameOf(event)));
        JSONObject metaData = store.optJSONObject("metaData");
        JSONObject history = store.optJSONObject("history");
        for (int i = 0; ids != null && metaData != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            JSONObject engagement = metaData.optJSONObject(id);
            if (engagement == null) {
                continue;
            }
            JSONObject payload = engagement.optJSONObject("engagement").optJSONObject("engagementPayload");
            // History is keyed by engagementId, falling back to the store id, and each entry's
            // keys are the sessions it was viewed in.
            JSONObject views = history == null ? null : history.optJSONObject(payload.optString("engagementId", id));
            if (views == null || !views.has(sessionId)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Events other than CUSTOM are read as screen data, so a CLICK event's key takes the
     * screenName too.
     */
    private static String nameOf(EngagementEvent event) {
        TrackPayload payload = event.getTrackPayload();
        if (payload == null) {
            return null;
        }
        if (event.type() == EngagementEvent.PayloadType.CUSTOM) {
            ValueMap custom = payload.getValueMap("customEventData");
            return custom == null ? null : custom.getString("name");
        }
        ValueMap screen = payload.getValueMap("screenEventData");
        return screen == null ? null : screen.getString("screenName");
    }
}
