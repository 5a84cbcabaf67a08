/*
 * Hit-tests the resumed activity's view tree at a screen point and describes the result.
 * getViewAtPosition takes the tracker's current activity, searches down from its decor view with
 * find, and answers through a Callback with either a TreeBuilder for the hit view or an error.
 * TreeBuilder.build lists that view and each of its ancestors as ValueMaps, and getFrame gives the
 * view's screen rectangle, using the same frame helper that find uses to test containment.
 */
package com.gainsight.px.mobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import app.engagement.ActivityTracker;
import app.engagement.TouchOverlayView;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the views of the resumed activity under a point of the screen.
 */
public class UIDelegate {

    public final ActivityTracker tracker;

    public UIDelegate(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Answers the deepest visible view under the point, or an error when there is none.
     */
    public void getViewAtPosition(Point point, Callback<TreeBuilder> callback) {
        Activity activity = tracker.getActivity();
        // No current activity counts the same as a miss, so the caller gets onError rather than a
        // null view.
        View view = activity == null ? null : find(activity.getWindow().getDecorView(), point);
        if (view == null) {
            callback.onError(new IllegalStateException("No view at " + point));
        } else {
            callback.onResponse(new TreeBuilder(view));
        }
    }

    /**
     * Depth first: a view that is hidden, does not contain the point, or is the overlay ends its
     * branch; otherwise the topmost child that is hit wins, and a group with no hit child answers
     * itself.
     */
    private static View find(View view, Point point) {
        // the editor's overlay lies over the app and is not part of it
        if (view instanceof TouchOverlayView || view.getVisibility() != View.VISIBLE || !frame(view).contains(point.x, point.y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // the last child is drawn on top
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), point);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached for a leaf, or for a group whose children all missed the point.
        return view;
    }

    /**
     * Screen bounds. Example: a 100x50 view at (10, 200) gives Rect(10, 200, 110, 250), which
     * contains (x, y) only for 10 <= x < 110 and 200 <= y < 250.
     */
    private static Rect frame(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public interface Callback<T> {
        void onResponse(T value);

        void onError(Exception e);
    }

    /**
     * Describes a view and its ancestors, the view first.
     */
    public static class TreeBuilder {

        public final View view;

        public TreeBuilder(View view) {
            this.view = view;
        }

        public List<ValueMap> build() {
            List<ValueMap> tree = new ArrayList<>();
            // Stops at the first parent that is not a View, or at null, so the list runs from the
            // hit view up to the root view.
            for (Object node = view; node instanceof View; node = ((View) node).getParent()) {
                View current = (View) node;
                ValueMap element = new ValueMap().putValue("className", current.getClass().getName());
                if (current.getId() != View.NO_ID) {
                    try {
                        // The id is recorded by its resource entry name when resources know it,
                        // and otherwise as the raw int.
                        element.putValue("id", current.getResources().getResourceEntryName(current.getId()));
                    } catch (Resources.NotFoundException e) {
                        element.putValue("id", current.getId());
                    }
                }
                if (current instanceof TextView) {
                    element.putValue("text", String.valueOf(((TextView) current).getText()));
                }
                if (current.getContentDescription() != null) {
                    element.putValue("contentDescription", String.valueOf(current.getContentDescription()));
                }
                ViewParent parent = current.getParent();
                if (parent instanceof ViewGroup) {
                    // index is the view's position among its parent's children; a view whose
                    // parent is not a ViewGroup gets no index.
                    element.putValue("index", ((ViewGroup) parent).indexOfChild(current));
                }
                tree.add(element);
            }
            return tree;
        }

        public Rect getFrame() {
            return frame(view);
        }
    }
}
