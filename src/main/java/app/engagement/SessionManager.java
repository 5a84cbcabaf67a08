/*
 * Keeps the visitor id, session id and a server-assigned id for one product key in shared
 * preferences. It hands out a session id that rolls over after a gap without calls. Each
 * getSessionId call also refreshes the activity time, and starting a new session tracks a
 * session-initialized event through the listener. Settings can change the timeout or turn
 * persistence off, and a changed server id is pushed to every enabled module.
 */
package app.engagement;

import android.content.Context;
import android.content.SharedPreferences;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SessionManager {

    public interface SessionFactory {
    }

    public interface SessionListener {
    }

    /**
     * Delegates to the process-wide singleton.
     */
    public static final SessionFactory FACTORY = new SessionFactory() {
        public SessionManager getInstance(Context context, String productKey) {
            return SessionManager.getInstance(context, productKey);
        }
    };

    /**
     * Default rollover gap of 1800 seconds, used until settings supply "timeout".
     */
    public static final long SESSION_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(30);

    public final SharedPreferences preferences;
    public final Clock clock;
    public String visitorId;
    public String sessionId;
    public long lastActivityTime;
    public long timeoutMillis;
    public boolean persistenceEnabled;
    public String identifyId;
    public String gainsightId;
    public SessionListener sessionListener;
    public static SessionManager instance;

    /**
     * The three ids are restored now, but the session id and its timestamp are only read lazily,
     * on the first getSessionId call.
     */
    public SessionManager(SharedPreferences prefs, Clock clock) {
        this.persistenceEnabled = true;
        this.timeoutMillis = TimeUnit.SECONDS.toMillis(SESSION_TIMEOUT_SECONDS);
        this.preferences = prefs;
        this.clock = clock;
        this.sessionId = null;
        this.lastActivityTime = 0;
        this.visitorId = preferences.getString("px-visitor-id", null);
        this.identifyId = preferences.getString("px-identify-id", null);
        this.gainsightId = preferences.getString("px-gainsight-id", null);
    }

    /**
     * The first call fixes the instance. Later calls with another context or product key get that
     * same instance back.
     */
    public static SessionManager getInstance(Context context, String productKey) {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager(IoUtils.getPrefs(context, productKey), new Clock());
                }
            }
        }
        return instance;
    }

    public SessionManager setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
        return this;
    }

    /**
     * Created once as a random UUID and written to preferences, so the same visitor id survives
     * restarts.
     */
    public String getVisitorId() {
        if (visitorId == null) {
            synchronized (this) {
                if (visitorId == null) {
                    visitorId = UUID.randomUUID().toString();
                    preferences.edit().putString("px-visitor-id", visitorId).apply();
                }
            }
        }
        return visitorId;
    }

    /**
     * Only a non-null value that differs from the stored one is saved and announced. Each enabled
     * module gets the new and old value, and a module that throws does not stop the others.
     */
    public void updateGainsightId(ValueMap config) {
        if (config.containsKey("aptrinsicId")) {
            String newValue = config.getString("aptrinsicId");
            if (newValue != null && !newValue.equals(gainsightId)) {
                final String oldValue = gainsightId;
                gainsightId = newValue;
                preferences.edit().putString("px-gainsight-id", gainsightId).apply();
                if (sessionListener != null) {
                    List<Module> modules = ((GainsightPX.Callbacks) sessionListener).px.modules;
                    if (modules != null) {
                        for (Module module : modules) {
                            try {
                                if (module.isEnabled()) {
                                    module.onValue(gainsightId, oldValue);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    public String getSessionId() {
        // Captured before any reset so that a new session's event can name the session it
        // replaced.
        String oldSession = sessionId;
        boolean isNew = false;
        long now = System.currentTimeMillis();
        SharedPreferences.Editor edit = null;

        // Stored values are loaded only on the first call in a process, while there is neither a
        // session nor a timestamp.
        if (persistenceEnabled && sessionId == null && lastActivityTime == 0) {
            sessionId = preferences.getString("px-session-id", null);
            lastActivityTime = preferences.getLong("px-session-timestamp", 0);
        }
        // reset for timeout
        if (timeoutMillis > 0 && now - lastActivityTime > timeoutMillis) {
            // With the default 1,800,000 ms, a call 31 minutes after the previous one drops the
            // id. A timeout of zero or less never rolls over.
            sessionId = null;
        }

        if (persistenceEnabled) {
            edit = preferences.edit();
        }
        if (sessionId == null) {
            synchronized (this) {
                if (sessionId == null) {
                    sessionId = UUID.randomUUID().toString();
                    if (persistenceEnabled && edit != null) {
                        edit.putString("px-session-id", sessionId);
                    }
                    isNew = true;
                }
            }
        }

        // Every call refreshes the timestamp, so any steady use keeps extending the same session.
        lastActivityTime = now;
        if (isNew && sessionListener != null) {
            GainsightPX.Callbacks callbacks = (GainsightPX.Callbacks) sessionListener;
            TrackPayload data = new TrackPayload();
            // The first session in a process without a stored one has no predecessor, so the event
            // then carries no oldSession.
            if (oldSession != null) {
                data.putValue("oldSession", oldSession);
            }
            EventPayload.EventPayloadBuilder builder = new EventPayload.EventPayloadBuilder();
            builder.type = EngagementEvent.PayloadType.SESSION_INITIALIZED;
            callbacks.px.track(builder.setPayload(data));
        }
        if (persistenceEnabled && edit != null) {
            // The timestamp is written on every call while persistence is on, not only when the
            // session changes.
            edit.putLong("px-session-timestamp", lastActivityTime);
            edit.apply();
        }

        return sessionId;
    }

    public void applyConfig(ProjectSettings projectSettings) {
        if (projectSettings != null) {
            long newTimeoutMillis = timeoutMillis;
            boolean newPersistence = persistenceEnabled;
            ValueMap sessionMap = ValueMap.nestedMap(projectSettings, "session", true);
            if (sessionMap.containsKey("timeout")) {
                // The setting is in seconds; for example, 600 becomes 600,000 ms. A missing
                // "persistence" key keeps the current flag.
                newTimeoutMillis = TimeUnit.SECONDS.toMillis(sessionMap.getLong("timeout", SESSION_TIMEOUT_SECONDS));
            }
            newPersistence = sessionMap.getBoolean("persistence", newPersistence);

            // New values only affect later getSessionId calls; values already stored are left in
            // preferences when persistence is turned off.
            if (newTimeoutMillis != timeoutMillis || newPersistence != persistenceEnabled) {
                timeoutMillis = newTimeoutMillis;
                persistenceEnabled = newPersistence;
            }
        }
    }

}
