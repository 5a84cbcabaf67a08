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

    public final Logger m;
    public final String i_2;
    public final Application l;
    public final String d_2;
    public final ExecutorService a_4;
    public final ApiClient e;
    public final Serializer f;
    public final Scheduler b_3;
    public final Crypto g_2;
    /** Default batch size and flush interval, until the settings name others. */
    public final int j = 20;
    public final long k = TimeUnit.SECONDS.toMillis(30);
    public final m A;
    public final SessionManager y;
    public final ProjectSettings.ProjectSettingsFactory n;
    public volatile ProjectSettings w;
    public final ActivityTracker tracker;
    public final UIDelegate F;
    public final Integration<?> integration;
    public volatile List<Module> z;
    public volatile boolean E;

    public GainsightPX(Application application, String apiKey, String baseUrl) {
        this.l = application;
        this.i_2 = IoUtils.assertNotNull(apiKey, "apiKey");
        this.d_2 = apiKey;
        this.m = new Logger("GainsightPX");
        this.a_4 = Executors.newCachedThreadPool(new IoUtils.NamedThreadFactory());
        this.e = new ApiClient(apiKey, new HttpConnector(IoUtils.assertNotNull(baseUrl, "baseUrl")));
        this.f = Serializer.DEFAULT;
        this.b_3 = new Scheduler(m);
        this.g_2 = new Crypto.a();
        this.A = new m(this);
        this.e.setListener(A);
        this.y = SessionManager.getInstance(application, d_2).setSessionListener(A);
        this.n = new ProjectSettings.ProjectSettingsFactory(application, f, d_2);
        ValueMap cached = n.a();
        this.w = cached != null ? (ProjectSettings) cached : new ProjectSettings(new LinkedHashMap<String, Object>());
        ModuleContext.ScreenTracker screens = new ModuleContext.ScreenTracker();
        this.tracker = new ActivityTracker(this, screens);
        ModuleContext context = new ModuleContext(tracker, screens);
        tracker.enabled = w.isEnabled();
        this.F = new UIDelegate(tracker);
        this.integration = EventDispatcher.factory.create(w, this);
        List<Module> modules = new ArrayList<>();
        modules.add(new EngagementManagerFactory().create(w, this, context));
        modules.add(new EditorModuleFactory().create(w, this, context));
        this.z = modules;
        application.registerActivityLifecycleCallbacks(tracker);
        if (cached != null) {
            b_3.handler.post(new SettingsUpdater(this));
        } else {
            a(this, 0);
        }
    }

    public Application getApplication() {
        return l;
    }

    public Logger logger(String name) {
        return m.subLog(name);
    }

    /**
     * Builds the event with the session's ids and hands it to every module and the upload,
     * unless a module refuses it. The host app tracks its custom and identify events here.
     */
    public void a(EngagementEvent.PayloadBuilder builder) {
        if (!w.getTracking().isEnabled()) {
            return;
        }
        EngagementEvent.PayloadBuilder self = builder.self();
        EngagementEvent event = self.create(i_2, new Date(), null, y.getSessionId(), y.getVisitorId(), y.gainsightId,
                self instanceof EventPayload.EventPayloadBuilder);
        List<Module> modules = z;
        if (modules != null) {
            for (Module module : modules) {
                if (!module.acceptsEvent(event)) {
                    m.debug("Event refused: %s", event);
                    return;
                }
            }
            for (Module module : modules) {
                if (module.isEnabled()) {
                    module.onTrack(event);
                }
            }
        }
        integration.track(event);
    }

    /**
     * Hands a deep link, such as the editor's, to the modules.
     */
    public void onIntent(Intent intent) {
        for (Module module : z) {
            module.onIntent(intent);
        }
    }

    /**
     * When the settings expire, in ms since the epoch.
     */
    public long a(ProjectSettings settings) {
        return settings.getLong("timestamp", 0) + SETTINGS_REFRESH_MILLIS;
    }

    /**
     * The delay before the next fetch when the settings have already expired: at once.
     */
    public long b(ProjectSettings settings) {
        return 0;
    }

    /**
     * Fetches the settings after the delay, on the scheduler's thread.
     */
    public static void a(final GainsightPX px, long delay) {
        px.b_3.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                px.fetchSettings();
            }
        }, delay);
    }

    public static void b(GainsightPX px, boolean notified) {
        px.E = notified;
    }

    private void fetchSettings() {
        ApiClient.ApiCall call = null;
        try {
            call = e.get(String.format(HttpConnector.CONFIG_PATH, i_2), ApiClient.ApiCall.Endpoint.SETTINGS);
            Map<String, Object> map = f.fromJson(IoUtils.read(call.input));
            map.put("timestamp", System.currentTimeMillis());
            ProjectSettings settings = new ProjectSettings(map);
            n.set(settings);
            w = settings;
            tracker.enabled = settings.isEnabled();
            ValueMap flush = ValueMap.a(settings.getTracking(), "flush", true);
            ((EventDispatcher) integration).scheduleFlush(flush.containsKey("interval")
                    ? TimeUnit.SECONDS.toMillis(flush.getInt("interval", 0)) : k, flush.getInt("batchSize", j));
        } catch (IOException | JSONException ex) {
            m.error(ex, "Could not fetch settings, keeping the current ones");
            a(this, SETTINGS_RETRY_MILLIS);
            return;
        } finally {
            IoUtils.close(call);
        }
        new SettingsUpdater(this).run();
    }

    /**
     * Joins the core to the modules' and the upload's calls back.
     */
    public static class m implements Plugin, EngagementListener, EventDispatcher.UploadCallback,
            SessionManager.SessionListener, ApiClient.CallbackListener {

        public final GainsightPX this$0;

        public m(GainsightPX px) {
            this.this$0 = px;
        }

        /**
         * After an upload that the server answered: each module's onStop.
         */
        public void a() {
            for (Module module : this$0.z) {
                if (module.isEnabled()) {
                    module.onStop();
                }
            }
        }

        /**
         * Hands an engagement (the editor's preview) to the modules; true when one shows it.
         */
        public boolean a(JSONObject engagement) {
            boolean handled = false;
            for (Module module : this$0.z) {
                handled |= module.acceptsJson(engagement);
            }
            return handled;
        }

        @Override
        public void reportEvent(JSONObject engagement, EngagementAction action, JSONObject properties) {
            try {
                ValueMap tracking = new ValueMap()
                        .putValue("engagementId", engagement.optString("engagementId", null))
                        .putValue("action", action)
                        .putValue("properties", properties == null ? null : this$0.f.fromJson(properties.toString()));
                EventPayload.EventPayloadBuilder builder = new EventPayload.EventPayloadBuilder();
                builder.type = EngagementEvent.PayloadType.ENGAGEMENT;
                this$0.a(builder.setPayload(new TrackPayload().setEngagementTracking(tracking)));
            } catch (JSONException e) {
                this$0.m.error(e, "Could not track engagement event %s", action);
            }
        }

        @Override
        public void onSessionClosed(String engagementId) {
            for (Module module : this$0.z) {
                module.onStatus(2, engagementId);
            }
        }

        @Override
        public void onResponse(ApiClient.ApiCall.Endpoint endpoint, String body) {
            try {
                this$0.y.updateGainsightId(new ValueMap(this$0.f.fromJson(body)));
            } catch (JSONException e) {
                this$0.m.error(e, "Unreadable response from %s", endpoint);
            }
        }
    }
}
