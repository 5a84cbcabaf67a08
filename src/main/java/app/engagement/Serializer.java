/*
 * Converts between maps and JSON. toJson walks a map recursively with Android's JsonWriter and
 * chooses each value's form by its type. fromJson parses with org.json and turns objects and
 * arrays back into LinkedHashMaps and ArrayLists. DEFAULT is a shared instance, and the class
 * holds no state.
 */
package app.engagement;

import android.util.JsonWriter;

import app.engagement.util.IoUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes maps as JSON: nested maps, lists, dates (ISO-8601 UTC), enums (by name), numbers,
 * booleans and anything else as its text; and reads JSON back into maps.
 */
public class Serializer {

    public static final Serializer DEFAULT = new Serializer();

    public void toJson(Map<?, ?> map, Writer writer) throws IOException {
        JsonWriter json = new JsonWriter(writer);
        write(json, map);
        // Flushed but not closed, so the caller keeps ownership of the writer.
        json.flush();
    }

    public String toJson(Map<?, ?> map) {
        StringWriter writer = new StringWriter();
        try {
            toJson(map, writer);
        } catch (IOException e) {
            // A StringWriter never throws IOException, so this branch is treated as impossible.
            throw new AssertionError(e);
        }
        return writer.toString();
    }

    /**
     * Keys pass through String.valueOf, so a null key is written as "null"; anything no branch
     * matches is written as its toString() text.
     */
    private static void write(JsonWriter json, Object value) throws IOException {
        if (value == null) {
            json.nullValue();
        } else if (value instanceof Map) {
            json.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.name(String.valueOf(entry.getKey()));
                write(json, entry.getValue());
            }
            json.endObject();
        } else if (value instanceof Collection) {
            json.beginArray();
            for (Object item : (Collection<?>) value) {
                write(json, item);
            }
            json.endArray();
        } else if (value instanceof Date) {
            // E.g. new Date(0) is written as "1970-01-01T00:00:00.000Z".
            json.value(IoUtils.formatDate((Date) value));
        } else if (value instanceof Enum) {
            json.value(((Enum<?>) value).name());
        } else if (value instanceof Number) {
            // JsonWriter rejects NaN and infinite numbers with IllegalArgumentException unless it
            // is lenient, which this writer is not.
            json.value((Number) value);
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else {
            json.value(String.valueOf(value));
        }
    }

    /**
     * The JSON object as a map of maps, lists and plain values.
     */
    public Map<String, Object> fromJson(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Key order follows JSONObject.keys(), and the LinkedHashMap keeps it.
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes a real null; numbers, strings and booleans pass through as
        // org.json parsed them.
        return value == JSONObject.NULL ? null : value;
    }
}
