/*
 * Abstract base for features that react to SDK events. Subclasses must implement onTrack and
 * onSettingsChanged; every other callback does nothing unless overridden. acceptsEvent accepts
 * every event and acceptsJson accepts none unless overridden. getActivity and isEnabled read the
 * shared tracker held in the ModuleContext.
 */
package app.engagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ScreenEventData;

import org.json.JSONObject;

public abstract class Module {

    public final ModuleContext context;
    public Logger logger;

    public Module(Logger logger, ModuleContext moduleContext) {
        this.logger = logger;
        this.context = moduleContext;
    }

    /**
     * Returns true for every event unless a subclass narrows it.
     */
    public boolean acceptsEvent(EngagementEvent engagementEvent) {
        return true;
    }

    /**
     * Returns false unless a subclass opts in to handle JSON input.
     */
    public boolean acceptsJson(JSONObject jsonObject) {
        return false;
    }

    public Activity getActivity() {
        return this.context.tracker.getActivity();
    }


    public boolean isEnabled() {
        return this.context.tracker.enabled;
    }


    public void onActivityEvent(ActivityEvent activityEvent, Activity activity, Bundle bundle) {
    }


    public void onCommand(QueueAction queueAction) {
    }


    public void onIntent(Intent intent) {
    }


    public abstract void onTrack(EngagementEvent engagementEvent);


    public void onStart() {
    }

    public void onStatus(int status, String engagementId) {
    }

    public abstract void onSettingsChanged(ProjectSettings projectSettings, GainsightPX gainsightPX);


    public void onStop() {
    }

    public void onScreenEvent(ScreenEventData screenEventData) {
    }

    public void onValue(String key, String value) {
    }

    /**
     * Lifecycle stages passed to onActivityEvent, with the activity and its bundle.
     */
    public enum ActivityEvent {
        ActivityCreated,
        ActivityStarted,
        ActivityResumed,
        ActivityPaused,
        ActivityStopped,
        ActivitySaveInstanceState,
        ActivityDestroyed
    }

    /**
     * Commands delivered through onCommand.
     */
    public enum QueueAction {
        Flush,
        Reset,
        Shutdown
    }

    /**
     * Builds a module from the current project settings, the GainsightPX instance and the shared
     * module context.
     */
    public interface ModuleFactory {
        Module create(ProjectSettings projectSettings, GainsightPX gainsightPX, ModuleContext moduleContext);
    }
}
