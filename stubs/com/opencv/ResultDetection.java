// Stand-in for the native detector's result record (part of the maker's JNI library, see AI.java): a plain holder
// with the getters the app reads. The stand-in detector never fills one; tests may.
package com.opencv;

import java.util.ArrayList;
import java.util.List;

public class ResultDetection {
    public boolean resultFromBlurredScan;
    public int lastPositionX, lastPositionY, width, height, descriptorid;
    public float angle;
    public int n_decoded_lines, number_partial_lines;
    public List<Integer> quality_check_extras_edges = new ArrayList<>();

    public boolean isResultFromBlurredScan() { return resultFromBlurredScan; }
    public int getLastPositionX() { return lastPositionX; }
    public int getLastPositionY() { return lastPositionY; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getDescriptorid() { return descriptorid; }
    /** In radians. */
    public float getAngle() { return angle; }
    public int getN_decoded_lines() { return n_decoded_lines; }
    public int getNumber_partial_lines() { return number_partial_lines; }
    public List<Integer> getQuality_check_extras_edges() { return quality_check_extras_edges; }
}
