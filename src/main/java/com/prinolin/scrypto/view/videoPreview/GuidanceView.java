package com.prinolin.scrypto.view.videoPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame the user keeps the product in: white while searching, green while a descriptor is
 * followed ({@link #active}).
 */
public class GuidanceView extends View {
    public boolean active;
    public final Paint paint = new Paint();

    public GuidanceView(Context context) {
        super(context);
        init();
    }

    public GuidanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(active ? Color.GREEN : Color.WHITE);
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f, paint);
    }
}
