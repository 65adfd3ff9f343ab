package com.prinolin.scrypto.view.videoPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Outlines the focus area: the centred square of half the view's size (Camera1 area -500..500).
 */
public class FocusAreaView extends View {
    public final Paint paint = new Paint();

    public FocusAreaView(Context context) {
        super(context);
        init();
    }

    public FocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.YELLOW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(w * 0.25f, h * 0.25f, w * 0.75f, h * 0.75f, paint);
    }
}
