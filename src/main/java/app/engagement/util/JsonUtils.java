/*
 * Reads JSON strings so that a key holding JSON null yields the fallback, just as an absent key
 * does.
 */
package app.engagement.util;

import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The string under key, or the fallback when the key is absent or null.
     */
    public static String optString(JSONObject json, String key, String fallback) {
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }
}
