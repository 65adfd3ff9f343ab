/*
 * Carries the inputs for an engine-based detection over a bitmap copy. The copy, zone descriptors
 * and handler go to the base task, while the engine reference, scale factors, count, grayscale
 * converter and flag stay on this object. buildResultStrings turns one zone descriptor into a
 * multi-line display string and a key=value string.
 */
package app.detection.local;

import android.graphics.Bitmap;
import android.os.Handler;

import app.comparator.ZoneDescriptor;
import app.detection.task.DetectionTaskBase;

import com.opencv.AI;
import com.opencv.GrayScaleConversion;
import com.opencv.ResultDetection;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AiDetectionTask extends DetectionTaskBase {
    //region Attributes
    public AI aiEngine;
    public static final String TAG = AiDetectionTask.class.getSimpleName();
    public float scaleX;
    public float scaleY;
    public int detectionCount = 0;
    public Map<Integer, ResultDetection> resultsById = new HashMap<>();
    public GrayScaleConversion grayScaleConversion;
    public boolean useGrayScale;
    //endregion

    //region Constructor
    public AiDetectionTask(Bitmap copy, AI aiEngine, float scaleX, float scaleY, int detectionCount, Vector<ZoneDescriptor> descriptors, Handler handler, GrayScaleConversion grayScaleConversion, boolean useGrayScale) {
        super(copy, handler, descriptors);
        this.aiEngine = aiEngine;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.descriptors = descriptors;
        this.detectionCount = detectionCount;
        this.grayScaleConversion = grayScaleConversion;
        this.useGrayScale = useGrayScale;
    }
    //endregion

    //region Methods


    //region --- build result strings
    public String[] buildResultStrings(ZoneDescriptor zoneDescriptor) {
        // The code and the three line counts are fixed locals here, so whatever the zone, the
        // outcome is code -1 with 0/0/0 lines.
        String code = "-1";
        int decodedLines = 0;
        int validLines = 0;
        int totalLines = 0;
        String[] data = new String[2];

        // For zone 5 this yields "Zone 5;\n-1;\n\n\n\n0/0/0;\n", and data[1] becomes
        // "Zone=5;Code=-1;NoRL=0;NoVL=0;NoTL=0;".
        data[0] = new StringBuilder().append("Zone ").append(zoneDescriptor.zone.zoneId)
                .append(";\n-1;\n\n\n\n").append(decodedLines).append("/").append(validLines).append("/").append(totalLines).append(";\n").toString();

        data[1] = new StringBuilder().append("Zone=").append(zoneDescriptor.zone.zoneId).append(";")
                .append("Code=").append(code).append(";NoRL=").append(decodedLines).append(";NoVL=").append(validLines).append(";NoTL=").append(totalLines).append(";").toString();

        return data;
    }
    //endregion
    //endregion

}
