package app.engagement;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.ValueMap;

import java.util.Date;
import java.util.Map;

/**
 * Custom event whose name and properties go into the track payload under "customEventData".
 */
public class CustomPayload extends EngagementEvent {

    public CustomPayload(String str, Date date, Map<String, Object> map, String str2, String str3, String str4, String event, Map<String, Object> properties, boolean z) {
        super(EngagementEvent.PayloadType.CUSTOM, str, date, map, str2, str3, str4, z);
        TrackPayload.CustomEventData customEventData;
        // Name and properties are each optional. A track payload is set only when at least one is
        // present, so an empty name with empty properties gives an event without one.
        if (!IoUtils.isNullOrEmpty((CharSequence) event)) {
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
        String str;
        StringBuilder sb = new StringBuilder();
        sb.append("CustomPayload{event=\"");
        TrackPayload trackPayload = getTrackPayload();
        // Without a track payload this prints event="null".
        if (trackPayload != null) {
            ValueMap payloadMap = getTrackPayload();

            str = payloadMap.getValueMap("customEventData", TrackPayload.CustomEventData.class).getString("name");
        } else {
            str = null;
        }
        sb.append(str);
        sb.append("\"}");
        return sb.toString();
    }


    public static class CustomPayloadBuilder extends EngagementEvent.PayloadBuilder {

        public String event;
        public Map<String, Object> properties;

        public CustomPayloadBuilder(String str) {
            // A null name is refused when the builder is created. An empty name passes but leaves
            // out "name".
            this.event = (String) IoUtils.assertNotNull((String) str, "event");
        }

        @Override
        public EngagementEvent create(String str, Date date, Map<String, Object> map, String str2, String str3, String str4, boolean z) {
            IoUtils.assertNotNull(this.event, "event");
            return new CustomPayload(str, date, map, str2, str3, str4, this.event, this.properties, z);
        }

        @Override
        public EngagementEvent.PayloadBuilder self() {
            return this;
        }
    }
}
