package app.scan.core.zone.result;

import android.graphics.Point;
import android.graphics.RectF;

/**
 * The part of the preview to keep from the picture, and the image centre relative to its top-left
 * corner, both in preview pixels.
 */
public class CropRegion {
    public final RectF area;
    public final Point center;

    public CropRegion(RectF area, Point center) {
        this.area = area;
        this.center = center;
    }
}
