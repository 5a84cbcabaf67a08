/*
 * A ValueMap holding one event's fields. The first constructor fills them from what the core
 * supplies, and PayloadBuilder subclasses call it through create() once the session's ids are
 * known. The type is stored as the enum, which Serializer writes by name, so an event read back
 * through the map constructor still parses in type().
 */
package app.engagement;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.ValueMap;

import java.util.Date;
import java.util.Map;

/**
 * One tracked event: its type, the product key, when it happened, the session and visitor it
 * belongs to, the gainsight id under "aptrinsicId" and its track payload.
 */
public class EngagementEvent extends ValueMap {

    public EngagementEvent(PayloadType type, String productKey, Date timestamp, Map<String, Object> options, String sessionId,
                           String visitorId, String gainsightId, boolean internal) {
        putValue("type", type);
        putValue("productKey", productKey);
        putValue("timestamp", timestamp);
        // Options are left out when null or empty, and aptrinsicId when there is no gainsight id,
        // so those keys are absent rather than null.
        if (!IoUtils.isNullOrEmpty(options)) {
            putValue("options", options);
        }
        putValue("sessionId", sessionId);
        putValue("visitorId", visitorId);
        if (gainsightId != null) {
            putValue("aptrinsicId", gainsightId);
        }
        putValue("internal", internal);
    }

    public EngagementEvent(Map<String, Object> map) {
        super(map);
    }

    public PayloadType type() {
        // valueOf needs the exact constant name, so any other text throws
        // IllegalArgumentException.
        return PayloadType.valueOf(getString("type"));
    }

    public void setTrackPayload(TrackPayload payload) {
        putValue("trackPayload", payload);
    }

    public TrackPayload getTrackPayload() {
        return getValueMap("trackPayload", TrackPayload.class);
    }

    public enum PayloadType {
        CUSTOM,
        IDENTIFY,
        SESSION_INITIALIZED,
        SCREEN,
        CLICK,
        ENGAGEMENT
    }

    /**
     * Makes an event once the core has given it the session's ids.
     */
    public abstract static class PayloadBuilder {

        public abstract PayloadBuilder self();

        public abstract EngagementEvent create(String productKey, Date timestamp, Map<String, Object> options, String sessionId,
                                               String visitorId, String gainsightId, boolean internal);

        public void validate() {
        }
    }
}
