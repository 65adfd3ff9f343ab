package com.prinolin.scrypto.view.videoPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Outlines the focus area: the centred square of half the view's size (Camera1 area -500..500).
 */
public class FocusAreaView extends OverlayView {

    public FocusAreaView(Context context) {
        super(context);
    }

    public FocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas, 0.25f, Color.YELLOW, 3f);
    }
}
