package app.zone.result;

import android.graphics.Rect;

/**
 * One NV21 preview frame queued for the detection thread.
 */
public class FrameData {
    public final byte[] data;
    public final int width;
    public final int height;
    /** Part of the frame to analyse; null means the whole frame. */
    public final Rect roi;
    /** True when the frame is rotated against the preview size. */
    public final boolean rotated;

    public FrameData(byte[] data, int width, int height, Rect roi, boolean rotated) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.roi = roi;
        this.rotated = rotated;
    }
}
