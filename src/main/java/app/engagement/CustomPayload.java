/*
 * Builds a custom-typed engagement event whose track payload can carry an event name, a property
 * map, or both, and prints that name in toString. CustomPayloadBuilder holds the name and
 * properties until create is called with the fields shared by all events. create passes everything
 * to the CustomPayload constructor, which nests the values under customEventData inside a new
 * TrackPayload. When the name is null or empty and the properties are null or empty, no track
 * payload is attached at all.
 */
package app.engagement;

import app.engagement.util.IoUtils;

import java.util.Date;
import java.util.Map;

public class CustomPayload extends EngagementEvent {

    public CustomPayload(String productKey, Date timestamp, Map<String, Object> options, String sessionId, String visitorId, String gainsightId, String event, Map<String, Object> properties, boolean internal) {
        super(EngagementEvent.PayloadType.CUSTOM, productKey, timestamp, options, sessionId, visitorId, gainsightId, internal);
        // customEventData is created only when first needed, so a name alone or properties alone
        // still produce a payload; e.g. event "" with properties {a=1} gives customEventData
        // {properties={a=1}} and no name.
        TrackPayload.CustomEventData customEventData;
        if (!IoUtils.isNullOrEmpty(event)) {
            customEventData = new TrackPayload.CustomEventData();
            customEventData.putName(event);
        } else {
            customEventData = null;
        }
        if (!IoUtils.isNullOrEmpty(properties)) {
            if (customEventData == null) {
                customEventData = new TrackPayload.CustomEventData();
            }
            customEventData.putProperties(properties);
        }
        if (customEventData != null) {
            TrackPayload trackPayload = new TrackPayload();
            trackPayload.setCustomEventData(customEventData);
            setTrackPayload(trackPayload);
        }
    }

    @Override
    public String toString() {
        String name;
        StringBuilder sb = new StringBuilder();
        sb.append("CustomPayload{event=\"");
        TrackPayload trackPayload = getTrackPayload();
        if (trackPayload != null) {
            // The name is read back from the customEventData copy stored by setCustomEventData,
            // not from the constructor argument.
            name = trackPayload.getValueMap("customEventData", TrackPayload.CustomEventData.class).getString("name");
        } else {
            name = null;
        }
        // With no track payload, name is null and StringBuilder appends the text null, giving
        // CustomPayload{event="null"}.
        sb.append(name);
        sb.append("\"}");
        return sb.toString();
    }


    public static class CustomPayloadBuilder extends EngagementEvent.PayloadBuilder {

        public String event;
        public Map<String, Object> properties;

        public CustomPayloadBuilder(String event) {
            // A null event is rejected here; because event is a public field that can be
            // reassigned later, create checks it again.
            this.event = IoUtils.assertNotNull(event, "event");
        }

        @Override
        public EngagementEvent create(String productKey, Date timestamp, Map<String, Object> options, String sessionId, String visitorId, String gainsightId, boolean internal) {
            IoUtils.assertNotNull(this.event, "event");
            // properties may still be null, in which case the constructor skips putProperties and
            // stores only the name.
            return new CustomPayload(productKey, timestamp, options, sessionId, visitorId, gainsightId, this.event, this.properties, internal);
        }

        @Override
        public EngagementEvent.PayloadBuilder self() {
            return this;
        }
    }
}
