/*
 * Maintains two indexes in one JSONObject: metaData maps an id to its engagement, and triggers
 * maps a "type:name" key to the ids it fires. put() and remove() keep the two consistent.
 */
package app.engagement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps engagements in the store: each under metaData[id], and its id in the list that
 * triggers[type:name] holds for its trigger.
 */
public class RuleStore {

    public static String key(String type, String name) {
        // A missing name gives an empty suffix, e.g. ("SCREEN", null) becomes "SCREEN:".
        return type + ":" + (name == null ? "" : name);
    }

    public void put(JSONObject store, JSONObject engagement) throws JSONException {
        String id = engagement.getString("id");
        // Removing first means an id that is put again moves to its new trigger and never appears
        // twice in a list.
        remove(store, id);
        store.getJSONObject("metaData").put(id, engagement);
        JSONObject trigger = engagement.optJSONObject("trigger");
        if (trigger != null) {
            String key = key(trigger.optString("type"), trigger.optString("name", null));
            JSONObject triggers = store.getJSONObject("triggers");
            JSONArray ids = triggers.optJSONArray(key);
            // put() on a JSONArray appends and returns the same array, so an existing list grows
            // in place.
            triggers.put(key, (ids == null ? new JSONArray() : ids).put(id));
        }
    }

    public void remove(JSONObject store, String id) throws JSONException {
        store.getJSONObject("metaData").remove(id);
        JSONObject triggers = store.getJSONObject("triggers");
        JSONArray keys = triggers.names();
        // Every key's list is rebuilt without the id; lists left empty stay in triggers.
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONArray ids = triggers.getJSONArray(keys.getString(i));
            JSONArray kept = new JSONArray();
            for (int j = 0; j < ids.length(); j++) {
                if (!id.equals(ids.getString(j))) {
                    kept.put(ids.getString(j));
                }
            }
            triggers.put(keys.getString(i), kept);
        }
    }

    public JSONArray candidates(JSONObject store, String key) {
        JSONObject triggers = store.optJSONObject("triggers");
        return triggers == null ? null : triggers.optJSONArray(key);
    }
}
