/*
 * Keeps the detector's line-limit rectangles, scaled from preview to view pixels, and outlines
 * them in thin cyan strokes. Each setLimits call replaces the previous set and triggers a redraw.
 */
package com.prinolin.scrypto.view.videoPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the line limits the detector found in the preview.
 */
public class LimitDescriptorAreaView extends OverlayView {
    public final List<RectF> limits = new ArrayList<>();

    public LimitDescriptorAreaView(Context context) {
        super(context);
    }

    public LimitDescriptorAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLimits(List<RectF> lines, float scaleX, float scaleY) {
        limits.clear();
        // A null list only clears the overlay, so the limits vanish when the detector reports
        // none.
        if (lines != null) {
            for (RectF line : lines) {
                limits.add(scale(line, scaleX, scaleY));
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 2-pixel stroke keeps these limits thinner than the descriptor outlines drawn at 4.
        drawRects(canvas, limits, Color.CYAN, 2f);
    }
}
