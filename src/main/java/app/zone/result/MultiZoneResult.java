/*
 * Plain data holder for a zone detection result: line detections, zone rectangles, blur and
 * intensity values, height and width ratios and an angle. `toString` lists every field for
 * logging.
 */
package app.zone.result;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MultiZoneResult
{


    public List<LineDetection> myListOfDescriptorProperties = new ArrayList<>();
    /**
     * Has no initializer, so it stays null, and prints as "null", until assigned; the detection
     * list starts empty instead.
     */
    public Vector<RectF> limits;
    public float blurOnTransitionLength;
    public int intensityRangeIndicator;

    public float ratioH;
    public float ratioW;

    public double angle;



    @Override
    public String toString()
    {
        return "MultiZoneResult{" +
               "limits=" + limits +
               ", blurOnTransitionLength=" + blurOnTransitionLength +
               ", intensityRangeIndicator=" + intensityRangeIndicator +
               ", ratioH=" + ratioH +
               ", ratioW=" + ratioW +
               ", angle=" + angle +
               ", myListOfDescriptorProperties=" + myListOfDescriptorProperties +
               '}';
    }
}
