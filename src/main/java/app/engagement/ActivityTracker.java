/*
 * Receives the application's activity lifecycle callbacks and forwards each one to every module in
 * px.modules. It keeps a weak reference to the activity last created or resumed so that
 * getActivity() can offer it. On resume, when the settings' autoTrack is active, it first
 * publishes the screen through the shared ScreenTracker and the modules' onScreenEvent, then
 * tracks a SCREEN event and wraps the window's callback in a proxy; only after that does the
 * resumed event go out. Finished taps caught by that proxy are resolved to a view by px.uiDelegate
 * and submitted to px.executor as CLICK gesture tasks.
 */
package app.engagement;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ScreenEventData;
import com.gainsight.px.mobile.UIDelegate;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the activity being created or resumed, hands the activity lifecycle to the modules and, while the
 * settings' tracking.autoTrack is active, tracks each resumed screen and the taps on it.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public final GainsightPX px;
    public volatile boolean enabled = true;
    public final ModuleContext.ScreenTracker screenTracker;
    /**
     * Weak, so the tracker never keeps a finished activity from being collected; getActivity()
     * then gives null.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);

    public ActivityTracker(GainsightPX px, ModuleContext.ScreenTracker screenTracker) {
        this.px = px;
        this.screenTracker = screenTracker;
    }

    public Activity getActivity() {
        return current.get();
    }

    /**
     * Each module's failure is logged and swallowed, so one module can't stop the rest or the
     * lifecycle callback itself.
     */
    private void dispatch(Module.ActivityEvent event, Activity activity, Bundle bundle) {
        // the callbacks are registered once the modules exist
        for (Module module : px.modules) {
            try {
                module.onActivityEvent(event, activity, bundle);
            } catch (Throwable t) {
                px.logger.error(t, "Module failed on %s", event);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        current = new WeakReference<>(activity);
        dispatch(Module.ActivityEvent.ActivityCreated, activity, bundle);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatch(Module.ActivityEvent.ActivityStarted, activity, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
        // The screen is published before the resumed event is dispatched, so modules handling that
        // event already see it in screenTracker.
        if (px.settings.getTracking().getAutoTrack().isActive()) {
            trackScreen(activity);
            trackTaps(activity.getWindow());
        }
        dispatch(Module.ActivityEvent.ActivityResumed, activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Dispatched before the reference is cleared, so modules handling the pause can still get
        // the activity from getActivity().
        dispatch(Module.ActivityEvent.ActivityPaused, activity, null);
        // Cleared only when the paused activity is still the current one, so an activity created
        // or resumed in the meantime keeps its place.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatch(Module.ActivityEvent.ActivityStopped, activity, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        dispatch(Module.ActivityEvent.ActivitySaveInstanceState, activity, bundle);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatch(Module.ActivityEvent.ActivityDestroyed, activity, null);
    }

    private void trackScreen(Activity activity) {
        // For ExampleHost's ShopActivity this gives the names "ShopActivity" and
        // "example.ExampleHost$ShopActivity".
        ScreenEventData screen = new ScreenEventData(activity.getClass().getSimpleName(), activity.getClass().getName());
        screenTracker.currentScreen = screen;
        for (Module module : px.modules) {
            module.onScreenEvent(screen);
        }
        EventPayload.EventPayloadBuilder builder = new EventPayload.EventPayloadBuilder();
        builder.type = EngagementEvent.PayloadType.SCREEN;
        px.track(builder.setPayload(new TrackPayload().setScreenEventData(screen)));
    }

    /**
     * Wraps the window's callback once, so that each finished tap is reported as a click.
     */
    private void trackTaps(Window window) {
        final Window.Callback original = window.getCallback();
        // Returning on a proxy keeps repeated resumes of the same window from wrapping it again,
        // which would report each tap once per layer; with no callback there is nothing to forward
        // to.
        if (original == null || Proxy.isProxyClass(original.getClass())) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("dispatchTouchEvent".equals(method.getName())) {
                            // The tap is seen before the original handles it, so it is reported
                            // whatever the original returns.
                            onTouch((MotionEvent) args[0]);
                        }
                        try {
                            return method.invoke(original, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapping makes the caller see the original's own exception rather
                            // than the reflection wrapper.
                            throw e.getCause();
                        }
                    }
                }));
    }

    private void onTouch(final MotionEvent event) {
        // getActionMasked drops the pointer index, so only the final lift of a gesture counts;
        // downs, moves and a second finger's lift are ignored.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return;
        }
        // Read here rather than in the callback, which may run after dispatch has finished with
        // this event.
        final int points = event.getPointerCount();
        px.uiDelegate.getViewAtPosition(new Point((int) event.getRawX(), (int) event.getRawY()), new UIDelegate.Callback<UIDelegate.TreeBuilder>() {
            @Override
            public void onResponse(UIDelegate.TreeBuilder builder) {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("builder", builder);
                px.executor.submit(new GestureEventTask(px, attributes, points, EngagementEvent.PayloadType.CLICK));
            }

            @Override
            public void onError(Exception e) {
                px.logger.error(e, "No view under the tap");
            }
        });
    }
}
