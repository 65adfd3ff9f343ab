package com.prinolin.scrypto.view.videoPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.zone.result.LineDetection;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the descriptors found in the preview, scaled from preview to screen pixels; blurred ones
 * in orange, sharp ones in green.
 */
public class DescriptorView extends View {
    public final List<RectF> sharp = new ArrayList<>();
    public final List<RectF> blurred = new ArrayList<>();
    public final Paint paint = new Paint();

    public DescriptorView(Context context) {
        super(context);
        init();
    }

    public DescriptorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    public void setDetections(List<LineDetection> detections, float scaleX, float scaleY) {
        sharp.clear();
        blurred.clear();
        for (LineDetection detection : detections) {
            RectF bounds = detection.getBounds();
            RectF scaled = new RectF(bounds.left * scaleX, bounds.top * scaleY, bounds.right * scaleX, bounds.bottom * scaleY);
            (detection.blurred ? blurred : sharp).add(scaled);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.GREEN);
        for (RectF rect : sharp) {
            canvas.drawRect(rect, paint);
        }
        paint.setColor(Color.rgb(255, 152, 0));
        for (RectF rect : blurred) {
            canvas.drawRect(rect, paint);
        }
    }
}
