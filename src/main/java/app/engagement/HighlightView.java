/*
 * Overlay view that strokes rectangle outlines over the screen. addHighlight and clear change the
 * highlight list while holding its monitor and then call invalidate; onDraw walks the same list
 * while holding that monitor, so the list is never read halfway through a change. Each outline
 * uses its own style or the default one, with the width scaled by display density. The rectangles
 * are shifted up by the view's global top, so bounds given in screen coordinates line up with the
 * view's canvas.
 */
package app.engagement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class HighlightView extends View {
    /**
     * Dash lengths of 30 and 10 pixels, not scaled by density.
     */
    public DashPathEffect dashEffect = new DashPathEffect(new float[]{30.0f, 10.0f, 30.0f, 10.0f}, 0.0f);
    /**
     * -1 means not yet read; onDraw loads the display density once, together with the paint.
     */
    public float density = -1.0f;
    public final List<Highlight> highlights = new ArrayList<>();
    public final Rect scratchRect = new Rect();
    public OutlineStyle style = new OutlineStyle("#2F72EE", 2, true);
    public final Rect visibleRect = new Rect();
    public Paint paint = null;

    public HighlightView(Context context) {
        super(context);
    }

    public void clear() {
        synchronized (this.highlights) {
            this.highlights.clear();
        }
        invalidate();
    }

    public void addHighlight(Rect rect, String color, int width, boolean dashed) {
        // The rectangle is copied, so later changes to the caller's Rect do not move the
        // highlight.
        Rect bounds = new Rect(rect);
        synchronized (this.highlights) {
            // An empty or null color selects the default style. Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse, so a bad color fails here
            // rather than in onDraw.
            this.highlights.add(TextUtils.isEmpty(color) ? new Highlight(bounds, null) : new Highlight(bounds, new OutlineStyle(color, width, dashed)));
        }
        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getGlobalVisibleRect(this.visibleRect);
        if (this.paint == null) {
            this.paint = new Paint();
            this.paint.setStyle(Paint.Style.STROKE);
            if (0.0f > this.density)
                this.density = getResources().getDisplayMetrics().density;
        }
        synchronized (this.highlights) {
            for (Highlight highlight : this.highlights) {
                // Highlights without their own style use the default outline
                if (highlight.style == null) {
                    // With no default style, the paint keeps whatever settings the previous
                    // highlight left on it.
                    if (this.style != null) {
                        this.paint.setColor(this.style.color);
                        this.paint.setStrokeWidth(this.style.width * this.density);
                        if (!this.style.dashed) {
                            this.paint.setPathEffect(null);
                        } else {
                            this.paint.setPathEffect(this.dashEffect);
                        }
                    }
                } else {
                    this.paint.setColor(highlight.style.color);
                    // Width is in density units; e.g. width 2 at density 3.0 strokes 6 pixels.
                    this.paint.setStrokeWidth(highlight.style.width * this.density);
                    if (!highlight.style.dashed) {
                        this.paint.setPathEffect(null);
                    } else {
                        this.paint.setPathEffect(this.dashEffect);
                    }
                }
                // Only a rectangle whose left, top, width and height are all negative is skipped;
                // e.g. Rect(-1, -1, -5, -5) is skipped, while a rectangle with only a negative
                // left is still drawn.
                if (!(highlight.bounds.left < 0 && highlight.bounds.top < 0 && highlight.bounds.width() < 0 && highlight.bounds.height() < 0)) {
                    this.scratchRect.set(highlight.bounds);
                    // e.g. with the view's global top at 200, a highlight whose top is 500 is
                    // drawn at 300.
                    this.scratchRect.offset(0, -this.visibleRect.top);
                    canvas.drawRect(this.scratchRect, this.paint);
                }
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refreshes the global visible rectangle after layout so the vertical offset used in
        // onDraw follows the view's current position.
        getGlobalVisibleRect(this.visibleRect);
    }

    public static final class OutlineStyle {
        public final int color;
        public final int width;
        public final boolean dashed;

        public OutlineStyle(String color, int width, boolean dashed) {
            this.color = Color.parseColor(color);
            this.width = width;
            this.dashed = dashed;
        }
    }

    public static class Highlight {
        public final Rect bounds;
        public final OutlineStyle style;

        public Highlight(Rect rect, OutlineStyle outlineStyle) {
            this.bounds = rect;
            this.style = outlineStyle;
        }
    }
}
