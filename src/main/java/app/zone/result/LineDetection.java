package app.zone.result;

import android.graphics.RectF;

/**
 * One descriptor found in a preview frame, in preview pixels; (x, y) is the top-left corner.
 */
public class LineDetection {
    public boolean blurred;
    public boolean detected;
    public int x;
    public int y;
    public int width;
    public int height;
    public int descriptorId;
    /** Quality-check edges joined with a trailing colon, e.g. "3:7:". */
    public String edges;

    public RectF getBounds() {
        return new RectF(x, y, x + width, y + height);
    }

    @Override
    public String toString() {
        return "LineDetection{descriptorId=" + descriptorId + ", detected=" + detected + ", blurred=" + blurred
                + ", bounds=" + getBounds() + ", edges=" + edges + '}';
    }
}
