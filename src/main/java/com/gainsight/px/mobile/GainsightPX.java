/*
 * Wires the library together at startup and routes every event through it. The constructor builds
 * logging, the API client, the session, the settings loaded from cache, the activity tracker, the
 * upload integration and two modules, in that order. It then either posts a settings update from
 * the cached settings or posts an immediate fetch. track stamps each event with the key, the time
 * and the session ids, lets every module veto it, and then hands it to the enabled modules and to
 * the integration. fetchSettings replaces the shared volatile settings, retunes tracking and
 * flushing, and retries on failure. Callbacks routes upload, engagement, session and response
 * callbacks back into the modules and the session manager.
 */
package com.gainsight.px.mobile;

import android.app.Application;
import android.content.Intent;

import app.engagement.ActivityTracker;
import app.engagement.ApiClient;
import app.engagement.EditorModuleFactory;
import app.engagement.EngagementEvent;
import app.engagement.EngagementListener;
import app.engagement.EngagementManagerFactory;
import app.engagement.EventDispatcher;
import app.engagement.EventPayload;
import app.engagement.HttpConnector;
import app.engagement.Integration;
import app.engagement.Module;
import app.engagement.ModuleContext;
import app.engagement.Plugin;
import app.engagement.ProjectSettings;
import app.engagement.Scheduler;
import app.engagement.Serializer;
import app.engagement.SessionManager;
import app.engagement.SettingsUpdater;
import app.engagement.TrackPayload;
import app.engagement.util.IoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: the host app creates one with its Application, the API key and the server's base
 * URL. It joins the session, the settings, the modules, the event upload and the activity
 * lifecycle.
 */
public class GainsightPX {

    /** How long fetched settings stay fresh. */
    public static final long SETTINGS_REFRESH_MILLIS = TimeUnit.HOURS.toMillis(1);
    /** How soon a failed settings fetch is tried again. */
    public static final long SETTINGS_RETRY_MILLIS = TimeUnit.MINUTES.toMillis(1);

    public final Logger logger;
    public final String apiKey;
    public final Application application;
    public final String storeName;
    public final ExecutorService executor;
    public final ApiClient apiClient;
    public final Serializer serializer;
    public final Scheduler scheduler;
    public final Crypto crypto;
    /** Default batch size and flush interval, until the settings name others. */
    public final int defaultBatchSize = 20;
    public final long defaultFlushInterval = TimeUnit.SECONDS.toMillis(30);
    public final Callbacks callbacks;
    public final SessionManager sessionManager;
    public final ProjectSettings.ProjectSettingsFactory settingsFactory;
    /**
     * Replaced whole by fetchSettings on the scheduler's thread and read by track on the caller's
     * thread, hence volatile.
     */
    public volatile ProjectSettings settings;
    public final ActivityTracker tracker;
    public final UIDelegate uiDelegate;
    public final Integration<?> integration;
    public volatile List<Module> modules;
    public volatile boolean modulesNotified;

    public GainsightPX(Application application, String apiKey, String baseUrl) {
        this.application = application;
        this.apiKey = IoUtils.assertNotNull(apiKey, "apiKey");
        // The store name is the API key itself, and it is passed to both the session manager and
        // the settings cache.
        this.storeName = apiKey;
        this.logger = new Logger("GainsightPX");
        this.executor = Executors.newCachedThreadPool(new IoUtils.NamedThreadFactory());
        this.apiClient = new ApiClient(apiKey, new HttpConnector(IoUtils.assertNotNull(baseUrl, "baseUrl")));
        this.serializer = Serializer.DEFAULT;
        this.scheduler = new Scheduler(logger);
        this.crypto = new Crypto.None();
        // A single Callbacks instance is the listener for both the API client and the session
        // manager, so every report reaches this px.
        this.callbacks = new Callbacks(this);
        this.apiClient.setListener(callbacks);
        // Backend.start clears SessionManager.instance before building, so getInstance here hands
        // back a shared instance until that reset.
        this.sessionManager = SessionManager.getInstance(application, storeName).setSessionListener(callbacks);
        this.settingsFactory = new ProjectSettings.ProjectSettingsFactory(application, serializer, storeName);
        // A cached map is cast to ProjectSettings; without one, an empty ProjectSettings is used
        // until the first fetch, so settings is never null.
        ValueMap cached = settingsFactory.get();
        this.settings = cached != null ? (ProjectSettings) cached : new ProjectSettings(new LinkedHashMap<String, Object>());
        // One ScreenTracker instance is given to both the activity tracker and the module context.
        ModuleContext.ScreenTracker screens = new ModuleContext.ScreenTracker();
        this.tracker = new ActivityTracker(this, screens);
        ModuleContext context = new ModuleContext(tracker, screens);
        // The tracker follows the cached or empty settings until fetchSettings updates it.
        tracker.enabled = settings.isEnabled();
        this.uiDelegate = new UIDelegate(tracker);
        this.integration = EventDispatcher.factory.create(settings, this);
        List<Module> modules = new ArrayList<>();
        // Order matters: index 0 is the engagement manager and index 1 the editor module, and the
        // tests fetch them by these indexes.
        modules.add(new EngagementManagerFactory().create(settings, this, context));
        modules.add(new EditorModuleFactory().create(settings, this, context));
        this.modules = modules;
        // Registered last, so lifecycle callbacks only arrive once the tracker, the modules and
        // the integration all exist.
        application.registerActivityLifecycleCallbacks(tracker);
        // With cached settings a SettingsUpdater is posted to the scheduler first; without them a
        // fetch is posted with no delay.
        if (cached != null) {
            scheduler.handler.post(new SettingsUpdater(this));
        } else {
            scheduleSettingsFetch(this, 0);
        }
    }

    public Application getApplication() {
        return application;
    }

    public Logger logger(String name) {
        return logger.subLog(name);
    }

    /**
     * Builds the event with the session's ids and hands it to every module and the upload,
     * unless a module refuses it. The host app tracks its custom and identify events here.
     */
    public void track(EngagementEvent.PayloadBuilder builder) {
        // Events are dropped before they are built while the current settings turn tracking off.
        if (!settings.getTracking().isEnabled()) {
            return;
        }
        EngagementEvent.PayloadBuilder self = builder.self();
        // The last argument tells create whether the builder is an EventPayloadBuilder; the ids
        // come from the session manager at call time.
        EngagementEvent event = self.create(apiKey, new Date(), null, sessionManager.getSessionId(), sessionManager.getVisitorId(), sessionManager.gainsightId,
                self instanceof EventPayload.EventPayloadBuilder);
        // Copied to a local so that a concurrent replacement of the volatile list cannot change it
        // mid-loop; a null list skips the modules but still uploads.
        List<Module> modules = this.modules;
        if (modules != null) {
            // acceptsEvent is asked of every module, enabled or not, and any refusal drops the
            // event before any module or the upload sees it.
            for (Module module : modules) {
                if (!module.acceptsEvent(event)) {
                    logger.debug("Event refused: %s", event);
                    return;
                }
            }
            // The two passes mean no module gets onTrack for an event that a later module refuses.
            for (Module module : modules) {
                if (module.isEnabled()) {
                    module.onTrack(event);
                }
            }
        }
        // The upload receives every accepted event, whichever modules are enabled.
        integration.track(event);
    }

    /**
     * Hands a deep link, such as the editor's, to the modules.
     */
    public void onIntent(Intent intent) {
        // Every module gets the intent, enabled or not.
        for (Module module : modules) {
            module.onIntent(intent);
        }
    }

    /**
     * When the settings expire, in ms since the epoch.
     */
    public long expiresAt(ProjectSettings settings) {
        // Example: settings stamped at T expire at T + 3,600,000 ms; a map without timestamp reads
        // 0, so it expired one hour after the epoch.
        return settings.getLong("timestamp", 0) + SETTINGS_REFRESH_MILLIS;
    }

    /**
     * The delay before the next fetch when the settings have already expired: at once.
     */
    public long delayWhenExpired(ProjectSettings settings) {
        return 0;
    }

    /**
     * Fetches the settings after the delay, on the scheduler's thread.
     */
    public static void scheduleSettingsFetch(final GainsightPX px, long delay) {
        // The fetch runs on the handler's looper thread, not the caller's, so fetches and retries
        // share one thread.
        px.scheduler.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                px.fetchSettings();
            }
        }, delay);
    }

    public static void setModulesNotified(GainsightPX px, boolean notified) {
        px.modulesNotified = notified;
    }

    private void fetchSettings() {
        // Declared outside the try so that finally can close whatever call was opened.
        ApiClient.ApiCall call = null;
        try {
            call = apiClient.get(String.format(HttpConnector.CONFIG_PATH, apiKey), ApiClient.ApiCall.Endpoint.SETTINGS);
            Map<String, Object> map = serializer.fromJson(IoUtils.read(call.input));
            // Stamped with local time on arrival; expiresAt and Backend.started both read this
            // key.
            map.put("timestamp", System.currentTimeMillis());
            ProjectSettings settings = new ProjectSettings(map);
            // Persisted first, so a later start finds it as cached settings.
            settingsFactory.set(settings);
            this.settings = settings;
            tracker.enabled = settings.isEnabled();
            // A missing flush block gives an empty map, so both values fall back to the defaults.
            // Example: interval 10 and batchSize 50 schedule flushes every 10,000 ms in batches of
            // 50; with no interval key the 30,000 ms default is used even when batchSize is set.
            // The cast requires the integration to be an EventDispatcher.
            ValueMap flush = ValueMap.nestedMap(settings.getTracking(), "flush", true);
            ((EventDispatcher) integration).scheduleFlush(flush.containsKey("interval")
                    ? TimeUnit.SECONDS.toMillis(flush.getInt("interval", 0)) : defaultFlushInterval, flush.getInt("batchSize", defaultBatchSize));
        } catch (IOException | JSONException ex) {
            // A fetch or parse failure keeps the old settings, tracker state and flush schedule,
            // and posts another fetch one minute later.
            logger.error(ex, "Could not fetch settings, keeping the current ones");
            scheduleSettingsFetch(this, SETTINGS_RETRY_MILLIS);
            return;
        } finally {
            IoUtils.close(call);
        }
        // Reached only on success, because the catch returns, and only after finally has closed
        // the call.
        new SettingsUpdater(this).run();
    }

    /**
     * Joins the core to the modules' and the upload's calls back.
     */
    public static class Callbacks implements Plugin, EngagementListener, EventDispatcher.UploadCallback,
            SessionManager.SessionListener, ApiClient.CallbackListener {

        public final GainsightPX px;

        /**
         * Implements every listener interface, so the API client, the session manager, the upload
         * and the modules all report back to the same px.
         */
        public Callbacks(GainsightPX px) {
            this.px = px;
        }

        /**
         * After an upload that the server answered: each module's onStop.
         */
        public void onUploaded() {
            // px.modules is read on each call, so the current list is the one notified; disabled
            // modules are skipped.
            for (Module module : px.modules) {
                if (module.isEnabled()) {
                    module.onStop();
                }
            }
        }

        /**
         * Hands an engagement (the editor's preview) to the modules; true when one shows it.
         */
        public boolean preview(JSONObject engagement) {
            // Every module is offered the engagement even after one accepts, since |= does not
            // short-circuit; the result is true if any module accepted.
            boolean handled = false;
            for (Module module : px.modules) {
                handled |= module.acceptsJson(engagement);
            }
            return handled;
        }

        @Override
        public void reportEvent(JSONObject engagement, EngagementAction action, JSONObject properties) {
            try {
                // The engagement id is null when absent; properties pass through JSON text into a
                // plain map, so the payload holds no JSONObject.
                ValueMap tracking = new ValueMap()
                        .putValue("engagementId", engagement.optString("engagementId", null))
                        .putValue("action", action)
                        .putValue("properties", properties == null ? null : px.serializer.fromJson(properties.toString()));
                EventPayload.EventPayloadBuilder builder = new EventPayload.EventPayloadBuilder();
                builder.type = EngagementEvent.PayloadType.ENGAGEMENT;
                // Goes through px.track, so engagement events obey the same tracking switch and
                // module veto as the host's events.
                px.track(builder.setPayload(new TrackPayload().setEngagementTracking(tracking)));
            } catch (JSONException e) {
                // Properties that cannot be converted drop the event, leaving only a log line.
                px.logger.error(e, "Could not track engagement event %s", action);
            }
        }

        @Override
        public void onSessionClosed(String engagementId) {
            for (Module module : px.modules) {
                // The status 2 is passed unchanged to every module, enabled or not.
                module.onStatus(2, engagementId);
            }
        }

        @Override
        public void onResponse(ApiClient.ApiCall.Endpoint endpoint, String body) {
            try {
                // Every response body, whatever its endpoint, is parsed and passed to
                // updateGainsightId; an unreadable body is only logged.
                px.sessionManager.updateGainsightId(new ValueMap(px.serializer.fromJson(body)));
            } catch (JSONException e) {
                px.logger.error(e, "Unreadable response from %s", endpoint);
            }
        }
    }
}
