/*
 * Turns a captured gesture into a tracking event. It takes the view-tree builder stored under
 * "builder" in the shared attributes map, builds the element tree, and packs it with the point
 * count under clickEventData. It then tracks the result as an event of the given type.
 */
package app.engagement;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.UIDelegate;
import com.gainsight.px.mobile.ValueMap;

import java.util.List;
import java.util.Map;

public class GestureEventTask implements Runnable {

    public final Map attributes;
    public final int points;
    public final EngagementEvent.PayloadType eventType;
    public final GainsightPX gainsight;

    public GestureEventTask(GainsightPX gainsight, Map attributes, int points, EngagementEvent.PayloadType eventType) {
        this.gainsight = gainsight;
        this.attributes = attributes;
        this.points = points;
        this.eventType = eventType;
    }

    @Override
    public void run() {
        try {
            // A missing or wrongly typed builder throws here; the catch below logs it and no event
            // is tracked.
            UIDelegate.TreeBuilder value = (UIDelegate.TreeBuilder) attributes.get("builder");
            List<ValueMap> tree = value.build();

            ValueMap eventData = new ValueMap()
                    .putValue("viewElements", tree)
                    .putValue("points", points);

            TrackPayload data = new TrackPayload().putValueChained("clickEventData", eventData);

            EventPayload.EventPayloadBuilder builder = new EventPayload.EventPayloadBuilder();
            builder.type = eventType;
            gainsight.track(builder.setPayload(data));
            gainsight.logger.info("on Gesture event: %s", data);
        } catch (Throwable t) {
            gainsight.logger.error(t, "Error sending Click Event");
        } finally {
            // The attributes map is emptied whether or not tracking succeeded, so its contents are
            // gone once run returns.
            attributes.clear();
        }
        gainsight.logger.info("on Gesture event collected: %s", eventType);
    }

}
