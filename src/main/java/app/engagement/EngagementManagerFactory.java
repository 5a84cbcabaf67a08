/*
 * Builds an EngagementManager for a module context, giving it a started HandlerThread whose looper
 * runs evaluation. Settings from px.settingsFactory are used when it returns a non-empty value;
 * otherwise the settings passed in are used. Logger, executor, ApiClient, session manager,
 * callbacks and api key are all taken from px.
 */
package app.engagement;

import android.os.Handler;
import android.os.HandlerThread;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.GainsightPX;

public final class EngagementManagerFactory implements Module.ModuleFactory {

    @Override
    public Module create(ProjectSettings projectSettings, GainsightPX px, ModuleContext context) {
        HandlerThread thread = new HandlerThread("engagement-evaluation");
        // The thread must be started before getLooper, which returns a looper only for a running
        // thread.
        thread.start();

        Handler handler = new Handler(thread.getLooper());
        // A missing factory or an empty result falls back to projectSettings.
        ProjectSettings settings = px.settingsFactory != null && !IoUtils.isNullOrEmpty(px.settingsFactory.get()) ? (ProjectSettings) px.settingsFactory.get() : projectSettings;

        return new EngagementManager(
                px.logger,
                context,
                settings,
                px.application,
                IoUtils.getPrefs(px.application, px.storeName),
                px.executor,
                handler,
                px.apiClient,
                new DisplayState(px.logger),
                new RuleEvaluator(new RuleStore()),
                px.sessionManager,
                px.callbacks,
                px.apiKey);
    }
}
