/*
 * Runs an in-app editor session inside a web view. A deep link names an editor page, and the
 * module loads it with extra query values. Activity lifecycle events attach and detach the editor
 * container. Screen changes, preview completions and touch picks go to the page as JSON messages.
 * Settings decide whether the module is enabled and which editor host a link may use, and onStart
 * ends the session. While a session is active, the module declines engagement events and
 * intercepts touches that fall outside the registered rects.
 */
package app.engagement;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ScreenEventData;
import com.gainsight.px.mobile.UIDelegate;
import com.gainsight.px.mobile.ValueMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorModule extends Module implements EditorBridge.EditorListener {

    public final String productKey;
    public final Plugin editorHost;
    public final String appVersion;
    public final float density;
    public final EditorBridge editorView;
    public final UIDelegate uiDelegate;

    /**
     * True from the moment a link loads an editor URL until onStart ends the session; most
     * callbacks do nothing while it is false.
     */
    public boolean active = false;
    public boolean enabled = false;
    /**
     * Editor address from settings; a link's own editorurl is only honoured when its host matches
     * this one, and it is the fallback otherwise.
     */
    public String editorUrl = null;
    /**
     * Gate for mapping and highlighting in onTouch; a new session always starts with it cleared.
     */
    public boolean pending;
    /**
     * Screen areas where touches pass through to the app instead of being handled by the editor.
     */
    public List<Rect> touchRects = new ArrayList<>();
    public boolean rectsEnabled = false;
    /**
     * URL currently loaded, used to ignore a repeated link; cleared in onStart so the same link
     * can reopen the editor later.
     */
    public String currentUrl = null;

    /**
     * The editor view is built with this module's "editor" sub-logger and reports back to this
     * module as its listener.
     */
    public EditorModule(Logger logger, ModuleContext context, String productKey, Plugin editorHost, String appVersion, float density, EditorBridge.EditorFactory editorFactory, UIDelegate uiDelegate) {
        super(logger.subLog("editor"), context);
        this.productKey = productKey;
        this.editorHost = editorHost;
        this.appVersion = appVersion;
        this.density = density;
        this.editorView = editorFactory.createEditor(this.logger);
        this.editorView.setListener(this);
        this.uiDelegate = uiDelegate;
    }

    @Override
    public void onIntent(Intent intent) {
        // Both the base module flag and the settings flag must be on, otherwise the link is
        // ignored entirely.
        if (!isEnabled()) {
            return;
        }
        String url = null;
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String editor = data.getQueryParameter("editorurl");
                // the link may only pick a page on the host of the settings' editor
                if (TextUtils.isEmpty(editor) || editorUrl == null
                        || !TextUtils.equals(Uri.parse(Uri.decode(editor)).getHost(), Uri.parse(Uri.decode(editorUrl)).getHost())) {
                    editor = editorUrl;
                }
                // The address is empty only when neither the link nor settings supply one; url
                // then stays null and the failure branch below runs.
                if (!TextUtils.isEmpty(editor)) {
                    Uri.Builder builder = Uri.parse(Uri.decode(editor)).buildUpon();
                    // Every other query value of the link is carried over. For example, link
                    // ?editorurl=E&mode=x gives E?mode=x&sdkVer=…&productKey=…, plus appVer when
                    // it is known.
                    for (String key : data.getQueryParameterNames()) {
                        if (!"editorurl".equals(key)) {
                            builder.appendQueryParameter(key, data.getQueryParameter(key));
                        }
                    }
                    builder.appendQueryParameter("sdkVer", "1.2.1").appendQueryParameter("productKey", productKey);
                    if (!TextUtils.isEmpty(appVersion)) {
                        builder.appendQueryParameter("appVer", appVersion);
                    }
                    url = builder.build().toString();
                }
            }
        }
        if (url != null) {
            // Delivering the same link twice would otherwise reload the page and reset the editor.
            if (url.equals(currentUrl)) {
                return;
            }
            currentUrl = url;
            active = true;
            pending = false;
            Activity activity = getActivity();
            if (activity != null) {
                // The old container and page are closed before showing, so a new link replaces the
                // previous session instead of stacking on it.
                editorView.close();
                showEditor(activity);
                editorView.loadUrl(url);
            }
        } else {
            // No usable address: the user is told, and any running session is shut down.
            editorView.showToast(getActivity(), "Unable to load Editor. Please make sure you are using a valid and up-to-date QR code");
            onStart();
        }
    }

    public final void showEditor(Activity activity) {
        editorView.showEditor(activity);
    }

    @Override
    public void onActivityEvent(ActivityEvent event, Activity activity, Bundle extras) {
        if (!active) {
            return;
        }
        if (activity == null) {
            return;
        }
        // The container follows the foreground activity. It is shown again on resume and removed
        // on pause so it never stays attached to an activity that is not visible.
        if (event == ActivityEvent.ActivityResumed) {
            showEditor(activity);
        } else if (event == ActivityEvent.ActivityPaused) {
            editorView.removeContainer();
        } else if (event == ActivityEvent.ActivityCreated) {
            // An activity re-created by an engagement restart gets no fresh screen event, so the
            // current scope is resent to the page.
            if (activity.getIntent().getExtras() != null && activity.getIntent().getExtras().getBoolean("com.gainsight.px.mobile.isEngagementFromRestart")) {
                sendScopeChanged();
            }
        }
    }

    @Override
    public void onScreenEvent(ScreenEventData event) {
        if (!isEnabled() || !active) {
            return;
        }
        sendScopeChanged();
    }

    @Override
    public void onTrack(EngagementEvent event) {
    }

    /**
     * Sends {"action":"scope_changed","status":true,"params":{screen_name, screen_class,
     * orientation}} to the page. Nothing is sent when no screen is tracked yet. Orientation is
     * omitted without an activity, and any value other than landscape, including undefined, is
     * reported as portrait.
     */
    public final void sendScopeChanged() {
        ScreenEventData currentScreen = context.screenTracker.currentScreen;
        if (currentScreen != null) {
            try {
                JSONObject scopeChanged = new JSONObject();
                scopeChanged.put("action", "scope_changed");
                scopeChanged.put("status", true);
                JSONObject params = new JSONObject();
                params.put("screen_name", currentScreen.screenName());
                params.put("screen_class", currentScreen.screenClass());
                Activity activity = getActivity();
                if (activity != null) {
                    params.put("orientation", activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? "portrait" : "landscape");
                }
                scopeChanged.put("params", params);
                sendMessage(scopeChanged);
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    public void onSettingsChanged(ProjectSettings projectSettings, GainsightPX gainsight) {
        if (projectSettings != null) {
            ValueMap config = ValueMap.nestedMap(projectSettings, "editor", true);
            boolean wasEnabled = enabled;
            enabled = config.getBoolean("enabled", wasEnabled);
            if (config.containsKey("editorUrl")) {
                editorUrl = config.getString("editorUrl");
            }
            // Only the change from enabled to disabled ends a running session; enabling does not
            // start one, a link is still needed.
            if (wasEnabled && !enabled) {
                onStart();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && enabled;
    }

    @Override
    public void onStart() {
        // Does nothing unless a session is active. Closing is posted to the UI thread through the
        // activity, or through the editor's handler when no activity is available.
        if (active) {
            active = false;
            currentUrl = null;
            Activity activity = getActivity();
            Runnable close = new Runnable() {
                @Override
                public void run() {
                    editorView.close();
                }
            };
            if (activity != null) {
                activity.runOnUiThread(close);
            } else {
                editorView.handler.post(close);
            }
        }
    }

    @Override
    public boolean acceptsEvent(EngagementEvent event) {
        // Returns false only while the module is enabled and a session is running, so engagement
        // events are declined during editing.
        return !isEnabled() || !active;
    }

    @Override
    public void onStatus(int status, String fromEngagementId) {
        // Only status 2 while a session is active is reported; the page receives preview_completed
        // with the engagement id.
        if (!active || status != 2) {
            return;
        }
        try {
            JSONObject previewCompleted = new JSONObject();
            previewCompleted.put("action", "preview_completed");
            previewCompleted.put("status", true);

            JSONObject params = new JSONObject();
            params.put("engagement_id", fromEngagementId);
            previewCompleted.put("params", params);

            sendMessage(previewCompleted);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean onTouch(int action, float x, float y) {
        // a rect with only negative coordinates counts as a hit for any touch
        boolean valid = false;
        // Once any rect contains the point, valid stays true for the rest of the loop. Example:
        // rects [(0,0,100,100)] and a touch at (150,50) gives false, so the touch is not passed
        // through.
        for (Rect r : touchRects) {
            if ((r.left >= 0 || r.top >= 0 || r.right >= 0 || r.bottom >= 0) && !valid
                    && !r.contains((int) x, (int) y)) {
                continue;
            }
            valid = true;
        }
        // A touch outside all rects while pending is always consumed: on release it maps the view
        // under the finger, otherwise it may highlight it. When not pending, the result of the
        // rect check is returned as is.
        if (!valid && pending) {
            if (action == MotionEvent.ACTION_UP) {
                uiDelegate.getViewAtPosition(new Point((int) x, (int) y), new UIDelegate.Callback<UIDelegate.TreeBuilder>() {
                    @Override
                    public void onResponse(UIDelegate.TreeBuilder builder) {
                        if (builder != null) {
                            try {
                                JSONObject mapped = new JSONObject();
                                mapped.put("action", "mapped");
                                mapped.put("status", true);
                                ValueMap valueMap = new ValueMap();
                                valueMap.put("viewElements", builder.build());
                                JSONObject params = new JSONObject(Serializer.DEFAULT.toJson(valueMap));
                                Rect rect = builder.getFrame();
                                if (rect != null) {
                                    JSONObject rectJson = new JSONObject();
                                    // Frame pixels are converted to density-independent units. At
                                    // density 2.0, a frame (200,100)-(600,300) becomes x 100, y
                                    // 50, width 200, height 100.
                                    rectJson.put("x", (int) (rect.left / density));
                                    rectJson.put("y", (int) (rect.top / density));
                                    rectJson.put("width", (int) ((rect.right - rect.left) / density));
                                    rectJson.put("height", (int) ((rect.bottom - rect.top) / density));
                                    params.put("rect", rectJson);
                                }
                                mapped.put("params", params);
                                // Hover highlights are dropped before the page is told which
                                // element was picked.
                                editorView.clearHighlights();
                                sendMessage(mapped);
                            } catch (JSONException ignored) {
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        editorView.clearHighlights();
                        try {
                            // The page still receives a mapped reply, with status false, so it
                            // does not wait on a lost pick.
                            sendMessage(new JSONObject().put("action", "mapped").put("status", false));
                        } catch (JSONException ignored) {
                        }
                    }
                });
            } else if (rectsEnabled && action != MotionEvent.ACTION_CANCEL) {
                uiDelegate.getViewAtPosition(new Point((int) x, (int) y), new UIDelegate.Callback<UIDelegate.TreeBuilder>() {
                    @Override
                    public void onResponse(UIDelegate.TreeBuilder builder) {
                        editorView.clearHighlights();
                        if (builder != null) {
                            Rect rect = builder.getFrame();
                            editorView.highlight(rect, null, Color.TRANSPARENT, true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        editorView.clearHighlights();
                    }
                });
            }
            return true;
        }
        return valid;
    }

    /**
     * A null message is ignored. Every other message is logged in full and then passed to the
     * editor view as a string.
     */
    public final void sendMessage(JSONObject message) {
        if (message == null) {
            return;
        }
        final String messageString = message.toString();
        logger.info("message: " + messageString);
        editorView.sendMessage(messageString);
    }

}
