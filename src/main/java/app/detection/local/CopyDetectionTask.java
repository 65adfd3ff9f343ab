/*
 * Scores one zone image against its stored descriptor with a CopyDetector and writes the score
 * into the zone. process() decodes the descriptor bytes as UTF-8 and loads them with the zone's
 * media content. It then runs detection on the bitmap, builds the display and detail strings,
 * appends the detector's debug text and releases the handle.
 */
package app.detection.local;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import app.detection.task.ZoneDetectionTaskBase;
import app.model.Zone;
import app.model.ZoneResult;

import com.welrivel.copydetectionlib.SingleProcessor;
import com.welrivel.copydetectionlib.image.ImageDataBitmap;

import copydetection.CopyDetectionException;
import copydetection.CopyDetector;

import java.io.UnsupportedEncodingException;

public class CopyDetectionTask extends ZoneDetectionTaskBase {
    //region Attributes
    public static final String TAG = CopyDetectionTask.class.getSimpleName();
    /**
     * -1 means no score. It stays -1 when the descriptor, reference or bitmap is missing, when
     * detection returns false, or when an exception is caught.
     */
    public int copyScore = -1;
    //endregion

    //region Constructor
    public CopyDetectionTask(Zone zone, Bitmap copy, Handler handler) {
        super(zone, copy, handler);
    }
    //endregion

    //region Methods
    //region --- Detect
    @Override
    public void process() {
        String[] data;

        CopyDetector detector = new CopyDetector();

        copyScore = -1;

        long detectTimeStart = System.currentTimeMillis();

        if (this.zone.descriptor != null) {
            try {
                    String descriptorString = new String(this.zone.descriptor, "UTF-8");
                    String referenceString = this.zone.media.content;

                    if (referenceString != null) {
                        detector.loadDescriptors(referenceString, descriptorString);

                        if (bitmap != null) {
                            boolean detectResult = detector.detect(new ImageDataBitmap(bitmap));

                            if (detectResult) {
                                double dscore = detector.getScore();
                                // The detector score is scaled to a percentage and rounded, so
                                // 0.8349 gives 83.
                                copyScore = (int) Math.round(dscore * 100);
                            }
                        }
                }
            } catch (CopyDetectionException afe) {
                Log.e(TAG, "Unsupported exception :", afe);
            } catch (UnsupportedEncodingException uee) {
                Log.e(TAG, "Unsupported Encoding exception :", uee);
            }
        } else {
            Log.w(TAG, "No descriptor found for this CD zone");
        }

        long detectTimeEnd = System.currentTimeMillis();

        data = new String[2];
        data[0] = new StringBuilder().append("Zone ").append(this.zone.zoneId).append(";\n").append(copyScore).append(";\n").append(this.zone.score).append(";\n").toString();
        // With zone 6, score 83 and zone.score 70, details start "Zone=6;83;70;" and the debug
        // text follows.
        data[1] = new StringBuilder().append("Zone=").append(this.zone.zoneId).append(";").append(copyScore).append(";").append(this.zone.score).append(";").toString();

        Zone currentZone = this.zone;
        ZoneResult cpsResult = currentZone.result;

        currentZone.value = new StringBuilder().append("").append(copyScore).toString();
        // A zero handle ends the method with IllegalStateException before finish(). Otherwise
        // debug info is read before destroy, while the handle is still live.
        if (detector.handle == 0) {
            throw new IllegalStateException("Cannot call this method after cleanUp() has been called");
        } else {
            String debugResult = SingleProcessor.getDebugInfo(detector.handle);
            cpsResult.message = new StringBuilder().append(data[0]).append(debugResult).toString();
            cpsResult.details = new StringBuilder().append(data[1]).append(debugResult).toString();
        }

        if (detector.handle != 0) {
            SingleProcessor.destroy(detector.handle);
        }

        // Zeroing the handle after destroy keeps a later use of this detector from passing a
        // released handle.
        detector.handle = 0L;

        finish();
    }
    //endregion
    //endregion
}
