/*
 * Frame layout that lets its children handle each touch first. Then, if a listener is still
 * reachable through the weak reference, it returns the listener's verdict, given raw screen
 * coordinates, instead of the children's result.
 */
package app.engagement;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class TouchOverlayView extends FrameLayout {

    public WeakReference<TouchListener> listener;

    public interface TouchListener {
        boolean onTouch(int action, float x, float y);
    }

    public TouchOverlayView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        return listener == null || listener.get() == null
                ? handled
                : listener.get().onTouch(event.getActionMasked(), event.getRawX(), event.getRawY());
    }

}
