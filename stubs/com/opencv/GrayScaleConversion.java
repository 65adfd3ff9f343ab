// Stand-in for the native detector's gray-scale weights (part of the maker's JNI library, see AI.java): the red,
// green and blue weights and whether they were set by hand. Starts at the usual 0.299/0.587/0.114.
package com.opencv;

public class GrayScaleConversion {
    private float r = 0.299f, g = 0.587f, b = 0.114f;
    private boolean manual;

    public float getR() { return r; }
    public void setR(float r) { this.r = r; }
    public float getG() { return g; }
    public void setG(float g) { this.g = g; }
    public float getB() { return b; }
    public void setB(float b) { this.b = b; }
    public boolean isManual() { return manual; }
    public void setManual(boolean manual) { this.manual = manual; }
}
