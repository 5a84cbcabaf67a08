/*
 * Bundles the activity tracker with the ScreenTracker, whose volatile currentScreen
 * ActivityTracker sets on each tracked resume, so that modules can reach both from one object.
 */
package app.engagement;

import com.gainsight.px.mobile.ScreenEventData;

/**
 * What the modules share: the activity tracker and the current screen.
 */
public class ModuleContext {

    public final ActivityTracker tracker;
    public final ScreenTracker screenTracker;

    public ModuleContext(ActivityTracker tracker, ScreenTracker screenTracker) {
        this.tracker = tracker;
        this.screenTracker = screenTracker;
    }

    public static class ScreenTracker {
        public volatile ScreenEventData currentScreen;
    }
}
