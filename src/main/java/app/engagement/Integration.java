/*
 * Receiver type that the core passes every tracked event to, with flush() to push out what it
 * holds; a factory builds one from settings under its key.
 */
package app.engagement;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

/**
 * Where the core hands every tracked event.
 */
public abstract class Integration<T> {

    public abstract void track(EngagementEvent event);

    public abstract void flush();

    public interface IntegrationFactory {

        Integration<?> create(ValueMap settings, GainsightPX gainsightPX);

        String key();
    }
}
