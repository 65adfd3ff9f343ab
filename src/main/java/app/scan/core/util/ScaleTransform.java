package app.scan.core.util;

import android.graphics.PointF;

/**
 * Maps descriptor-area units onto preview pixels: p' = offset + scale * p.
 */
public class ScaleTransform {
    public final PointF offset;
    public final float scaleX;
    public final float scaleY;

    public ScaleTransform(PointF offset, float scaleX, float scaleY) {
        this.offset = offset;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
