package app.model;

/**
 * Per-zone thresholds; null means the global value.
 */
public class ThresholdParameters {

    public Float qualityCheckMitigation;

    public Float shiftThreshold;
}
