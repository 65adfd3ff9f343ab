package com.prinolin.scrypto.view.videoPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The frame the user keeps the product in: white while searching, green while a descriptor is
 * followed ({@link #active}).
 */
public class GuidanceView extends OverlayView {
    public boolean active;

    public GuidanceView(Context context) {
        super(context);
    }

    public GuidanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas, 0.1f, active ? Color.GREEN : Color.WHITE, 6f);
    }
}
