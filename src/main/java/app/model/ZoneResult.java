package app.model;

import java.io.Serializable;
import java.util.List;

/**
 * What the detection of one zone reported.
 */
public class ZoneResult implements Serializable {

    /** Display text, "Zone N;..." */
    public String message;

    /** Report text, "Zone=N;..." */
    public String details;

    public String value;

    /** True once a reading was accepted. */
    public boolean valid;

    public int index;

    public String typeCode;

    public float[] fineSigma;

    public boolean fineSigmaQC;

    public float blurIndex;

    public float verticalBlurIndex;

    /** Per-edge sigmas, then the standard deviation last. */
    public List<Float> sigmaList;
}
