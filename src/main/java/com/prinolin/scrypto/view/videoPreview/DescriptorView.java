/*
 * Keeps the latest detections split into sharp and blurred rectangles in view pixels and outlines
 * them over the preview. setDetections replaces both lists and asks for a redraw, and onDraw
 * strokes them with OverlayView's shared paint.
 */
package com.prinolin.scrypto.view.videoPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.zone.result.LineDetection;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the descriptors found in the preview; blurred ones in orange, sharp ones in green.
 */
public class DescriptorView extends OverlayView {
    public final List<RectF> sharp = new ArrayList<>();
    public final List<RectF> blurred = new ArrayList<>();

    public DescriptorView(Context context) {
        super(context);
    }

    public DescriptorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The scale factors map preview pixels to view pixels. detections must not be null, and each
     * call replaces the previous frame's rectangles.
     */
    public void setDetections(List<LineDetection> detections, float scaleX, float scaleY) {
        sharp.clear();
        blurred.clear();
        for (LineDetection detection : detections) {
            (detection.blurred ? blurred : sharp).add(scale(detection.getBounds(), scaleX, scaleY));
        }
        // Schedules onDraw, so this is meant to be called on the UI thread.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRects(canvas, sharp, Color.GREEN, 4f);
        // Blurred outlines are drawn after sharp ones, so they lie on top wherever the two
        // overlap.
        drawRects(canvas, blurred, Color.rgb(255, 152, 0), 4f);
    }
}
