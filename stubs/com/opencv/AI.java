// Stand-in for the maker's native line/descriptor detector (JNI library "com.opencv.AI", not the OpenCV project),
// which cannot be had here. It DETECTS NOTHING: no lines, no descriptor results, code -1 from every decode, empty
// measurements, and getVersion() says it is a stand-in. Descriptor ids are distinct (1, 2, 3...). Every method can be
// overridden, so a test can script what the detector reports.
package com.opencv;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AI {
    public static final String TAG = "AI";
    public static final String VERSION = "stand-in (no native detector: nothing is detected)";

    private int nextDescriptorId = 1;
    public String imageFilePath;

    public void start() {
        Log.i(TAG, VERSION);
    }

    public void stop() {
    }

    public void setDebugEnabled(boolean enabled) {
    }

    public void resetScanThresholding() {
    }

    public void setImageSizes(int width, int height) {
    }

    public void setImageFilePath(String path) {
        imageFilePath = path;
    }

    /** Registers a descriptor and returns its id; ids are distinct. */
    public synchronized int setDescriptor(byte[] descriptor, int minimalLineCount, float shiftThreshold,
            boolean flag1, boolean flag2, boolean recognize) {
        return nextDescriptorId++;
    }

    public void setRangeThresholdingDetectionParams(int p1, int p2, float p3, float p4, int p5, int p6, float p7, int p8) {
    }

    /** Finds no lines and no descriptors: both outputs stay empty. */
    public int decodeLinesImageWithRangeThreshold(byte[] nv21, int width, int height, float sensitivity,
            boolean flag1, boolean flag2, boolean flag3, Vector<RectF> lines, HashMap<Integer, ResultDetection> detections) {
        return 0;
    }

    /** Finds no descriptors: out stays empty. */
    public int decodeLinesImageWithRangeThresholdWithBitmap(Bitmap bitmap, float scale, int detectionCount,
            GrayScaleConversion conversion, Map<Integer, ResultDetection> out) {
        return 0;
    }

    /** Decodes no code: -1. */
    public int decodeNumberWithRangeThresholdWithBitmap(Bitmap bitmap, int key, GrayScaleConversion conversion,
            ResultDetection result) {
        return -1;
    }

    public boolean qualityCheckAfterResultDecoding(int key, float mitigation) {
        return false;
    }

    public int getNumberDescriptorValidLines(int key) {
        return 0;
    }

    public int getNumberDescriptorLines(int key) {
        return 0;
    }

    public float getBlurIndex() {
        return 0f;
    }

    public float getVerticalBlurIndex() {
        return 0f;
    }

    public float getBlurOnEdgeTransitionLength() {
        return 0f;
    }

    public float getIntensityRangeIndicator() {
        return 0f;
    }

    public float[] getSigma(int key) {
        return null;
    }

    public float[] getStdDevs(int key) {
        return new float[]{0f};
    }

    public float[] getFineSigma() {
        return new float[0];
    }

    public boolean getFineSigmaQC() {
        return false;
    }

    public float[] getEdgesValues(int key) {
        return new float[0];
    }

    public float[] getBleedingValues(int key) {
        return null;
    }

    public int[] getEdgesMovements() {
        return new int[0];
    }

    public float getErrorOnFit() {
        return 0f;
    }

    public String getVersion() {
        return VERSION;
    }
}
