/*
 * A tracking event of a given type. Its builder keeps a read-only copy of the caller's attributes,
 * and create turns them into an event whose track payload holds those attributes. The map
 * constructor rebuilds an event from an already serialized map.
 */
package app.engagement;

import app.engagement.util.IoUtils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventPayload extends EngagementEvent {

    public EventPayload(PayloadType type, String productKey, Date timestamp, Map<String, Object> options, String sessionId, String visitorId,
                 String gainsightId, Map<String, Object> payload, boolean internal) {
        super(type, productKey, timestamp, options, sessionId, visitorId, gainsightId, internal);
        // A null or empty payload leaves the event without a track payload, rather than with an
        // empty one.
        if (!IoUtils.isNullOrEmpty(payload)) {
            TrackPayload data = new TrackPayload();
            data.putAll(payload);
            setTrackPayload(data);
        }
    }

    public EventPayload(Map<String, Object> map) {
        super(map);
    }

    public static class EventPayloadBuilder extends PayloadBuilder {
        public PayloadType type;
        public Map<String, Object> attributes;

        public EventPayloadBuilder setPayload(TrackPayload payload) {
            // Copying into a LinkedHashMap keeps key order and detaches the builder from later
            // changes to the caller's payload; a null payload fails the assertNotNull check.
            attributes = Collections.unmodifiableMap(new LinkedHashMap<>(IoUtils.assertNotNull(payload, "payload")));
            return this;
        }

        @Override
        public PayloadBuilder self() {
            return this;
        }

        @Override
        public EngagementEvent create(String productKey, Date timestamp, Map options, String sessionId, String visitorId,
                                  String gainsightId, boolean internal) {
            // Missing attributes become an empty map, which the constructor then skips, so the
            // event carries no data section.
            Map<String, Object> payload = IoUtils.isNullOrEmpty(attributes) ? Collections.<String, Object>emptyMap() : attributes;
            validate();
            return new EventPayload(type, productKey, timestamp, options, sessionId, visitorId, gainsightId, payload, internal);
        }
    }

    @Override
    public String toString() {
        return "InnerPayload{type=\"" + type() + "\"}";
    }
}
