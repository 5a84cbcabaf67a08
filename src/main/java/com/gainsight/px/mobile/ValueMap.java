/*
 * A Map<String, Object> that forwards every Map operation to a delegate and adds lenient typed
 * getters for reading settings and payload JSON without casts. Nested maps come back as ValueMap
 * or a subclass, wrapped through that class's Map constructor. Cache persists one such map as JSON
 * in SharedPreferences and rebuilds it through its subclass's create.
 */
package com.gainsight.px.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import app.engagement.Serializer;
import app.engagement.util.IoUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of values over a delegate map, with typed getters for the values that settings and
 * payloads hold.
 */
public class ValueMap implements Map<String, Object> {

    private final Map<String, Object> delegate;

    public ValueMap() {
        this.delegate = new LinkedHashMap<>();
    }

    /**
     * The given map becomes the delegate without a copy, so writes through either reference are
     * seen by both.
     */
    public ValueMap(Map<String, Object> map) {
        if (map == null) {
            throw new IllegalArgumentException("Map must not be null.");
        }
        this.delegate = map;
    }

    /**
     * The map held under key as a ValueMap, or an empty one when there is none.
     */
    public static ValueMap nestedMap(ValueMap map, String key, boolean emptyWhenAbsent) {
        // With emptyWhenAbsent false, a missing or non-map value gives null; with true it gives a
        // new empty map that is not stored back under key.
        ValueMap value = map.getValueMap(key);
        return value != null || !emptyWhenAbsent ? value : new ValueMap();
    }

    /**
     * The given map as the given ValueMap subclass, through that class's Map constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ValueMap> T wrap(Object map, Class<T> type) {
        try {
            // Requires a public constructor taking Map; any reflective failure, including a value
            // that is not a map, becomes an AssertionError.
            return type.getConstructor(Map.class).newInstance((Map<String, Object>) map);
        } catch (Exception e) {
            throw new AssertionError("Could not create " + type + ": " + e);
        }
    }

    public ValueMap putValue(String key, Object value) {
        delegate.put(key, value);
        return this;
    }

    /**
     * True when it holds entries.
     */
    public boolean isValid() {
        return !delegate.isEmpty();
    }

    /**
     * A String gives true only for "true", in any case, and false otherwise; other types, or
     * absence, give defaultValue.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers are narrowed, so 2.9 gives 2; a string must parse as a whole number, so "2.5" or ""
     * gives defaultValue.
     */
    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value instanceof String ? Integer.parseInt((String) value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same rules as getInt, in long range.
     */
    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value instanceof String ? Long.parseLong((String) value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public ValueMap getValueMap(String key) {
        return getValueMap(key, ValueMap.class);
    }

    /**
     * An instance of type is returned as it is; any other Map is wrapped anew on each call and not
     * stored back; other values give null.
     */
    public <T extends ValueMap> T getValueMap(String key, Class<T> type) {
        Object value = get(key);
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        return value instanceof Map ? wrap(value, type) : null;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return delegate.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return delegate.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return delegate.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> map) {
        delegate.putAll(map);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public Set<String> keySet() {
        return delegate.keySet();
    }

    @Override
    public Collection<Object> values() {
        return delegate.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return delegate.entrySet();
    }

    /**
     * Equality and hash follow the delegate, so a ValueMap equals any map with the same entries.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || delegate.equals(o);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    /**
     * The SharedPreferences cache of one ValueMap, stored as JSON under the key given.
     */
    public abstract static class Cache {

        public final SharedPreferences preferences;
        public final Serializer serializer;
        public final String key;
        public final Class<? extends ValueMap> type;

        /**
         * key selects the one entry that get and set read and write in the named preferences.
         */
        public Cache(Context context, Serializer serializer, String key, String prefsName, Class<? extends ValueMap> type) {
            this.preferences = IoUtils.getPrefs(context, prefsName);
            this.serializer = serializer;
            this.key = key;
            this.type = type;
        }

        /**
         * The cached map, or null when nothing readable is stored.
         */
        public ValueMap get() {
            // An absent or empty entry, and JSON that fails to parse or to build, all give null,
            // so callers treat an unreadable cache as no cache.
            String json = preferences.getString(key, null);
            if (IoUtils.isNullOrEmpty(json)) {
                return null;
            }
            try {
                return create(serializer.fromJson(json));
            } catch (Exception e) {
                return null;
            }
        }

        public abstract ValueMap create(Map map);

        public void set(ValueMap map) {
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            preferences.edit().putString(key, serializer.toJson(map)).apply();
        }
    }
}
