package com.prinolin.scrypto.view.videoPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * A transparent view drawn over the camera preview with outlines: rectangles found in the preview
 * (scaled from preview to screen pixels) or a centred frame.
 */
public class OverlayView extends View {
    public final Paint paint = new Paint();

    public OverlayView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public static RectF scale(RectF rect, float scaleX, float scaleY) {
        return new RectF(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY);
    }

    public void drawRects(Canvas canvas, List<RectF> rects, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        for (RectF rect : rects) {
            canvas.drawRect(rect, paint);
        }
    }

    /** The centred frame leaving the given part of the width and height free on each side. */
    public void drawFrame(Canvas canvas, float margin, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(w * margin, h * margin, w * (1 - margin), h * (1 - margin), paint);
    }
}
