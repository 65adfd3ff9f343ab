package com.prinolin.scrypto.view.videoPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the line limits the detector found in the preview, scaled from preview to screen pixels.
 */
public class LimitDescriptorAreaView extends View {
    public final List<RectF> limits = new ArrayList<>();
    public final Paint paint = new Paint();

    public LimitDescriptorAreaView(Context context) {
        super(context);
        init();
    }

    public LimitDescriptorAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.CYAN);
    }

    public void setLimits(List<RectF> lines, float scaleX, float scaleY) {
        limits.clear();
        if (lines != null) {
            for (RectF line : lines) {
                limits.add(new RectF(line.left * scaleX, line.top * scaleY, line.right * scaleX, line.bottom * scaleY));
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (RectF rect : limits) {
            canvas.drawRect(rect, paint);
        }
    }
}
