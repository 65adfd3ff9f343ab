/*
 * Consumes camera frames on a background thread while the activity is running. For each frame it
 * runs line detection unless decoding is skipped, converts each detection into a LineDetection
 * with its position, size and joined edge list, and builds one MultiZoneResult. When no capture is
 * in progress it either starts the auto-capture countdown after four seconds without detections or
 * passes the result to the UI thread for display. The detector is stopped once running turns
 * false.
 */
package app.scan.detect;

import android.graphics.RectF;
import android.hardware.Camera;

import app.scanner.core.activity.ShowResultRunnable;
import app.zone.result.FrameData;
import app.zone.result.LineDetection;
import app.zone.result.MultiZoneResult;

import com.prinolin.scrypto.controller.Camera1AutomaticPictureTakingActivity;
import com.opencv.AI;
import com.opencv.ResultDetection;

import java.util.HashMap;
import java.util.Vector;

public class DetectionThread extends Thread {
    public final CameraScanActivity activity;

    public DetectionThread(CameraScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        super.run();
        final String TAG = CameraScanActivity.TAG;

        while (this.activity.running.get()) {
            // poll() does not block: on an empty queue it returns null and the loop checks running
            // again.
            FrameData frame = this.activity.frameQueue.poll();
            if (frame == null) {
                continue;
            }
            final CameraScanActivity activity = this.activity;
            Vector<RectF> lines = new Vector<>();
            HashMap<Integer, ResultDetection> detections = new HashMap<>();
            MultiZoneResult result = new MultiZoneResult();
            // With decoding skipped, an empty result still goes on to the display and timeout
            // logic below.
            if (!activity.skipDecoding) {
                AI detector = activity.ai;
                if (detector != null) {
                    // Detection thresholds are set again on every frame before decoding.
                    detector.setRangeThresholdingDetectionParams(40, 5, 0.42F, 0.72F, 40, 40, 0.002F, 0);
                    Camera.Size size = activity.previewSize;
                    // Sensitivity is scaled to a fraction, so 50 passes 0.5; the preview size
                    // gives the frame's width and height.
                    activity.ai.decodeLinesImageWithRangeThreshold(frame.data, size.width, size.height,
                            activity.sensitivity / 100.0F, false, false, false, lines, detections);
                    result.limits = lines;
                    result.blurOnTransitionLength = activity.ai.getBlurOnEdgeTransitionLength();
                    result.intensityRangeIndicator = (int) activity.ai.getIntensityRangeIndicator();
                    if (!detections.isEmpty()) {
                        for (ResultDetection detection : detections.values()) {
                            boolean resultFromBlurredScan = detection.isResultFromBlurredScan();
                            int lastPositionX = detection.getLastPositionX();
                            int lastPositionY = detection.getLastPositionY();
                            int width = detection.getWidth();
                            int height = detection.getHeight();
                            float angle = detection.getAngle();
                            int descriptorid = detection.getDescriptorid();
                            String edges = "";
                            // Edges are joined with a colon after each value, so edges 3 and 7
                            // give 3:7:.
                            for (Integer edge : detection.getQuality_check_extras_edges()) {
                                edges = edges + edge.intValue() + ":";
                            }
                            LineDetection lineDetection = new LineDetection();
                            lineDetection.blurred = resultFromBlurredScan;
                            lineDetection.x = lastPositionX;
                            lineDetection.y = lastPositionY;
                            lineDetection.width = width;
                            lineDetection.height = height;
                            lineDetection.descriptorId = descriptorid;
                            lineDetection.detected = true;
                            lineDetection.edges = edges;
                            // radians to degrees
                            double degrees = angle * 180.0F;
                            // An angle of 1.5708 gives about 90 degrees; with several detections
                            // the result keeps the angle of the last one iterated.
                            result.angle = degrees / Math.PI;
                            result.myListOfDescriptorProperties.add(lineDetection);
                        }
                    }
                }
            }

            // The activity must be a Camera1AutomaticPictureTakingActivity, or the cast throws and
            // ends the thread.
            Camera1AutomaticPictureTakingActivity cameraActivity = (Camera1AutomaticPictureTakingActivity) this.activity;
            showResult:
            {
                // While a capture is running, the frame's result is neither shown nor stored.
                if (!cameraActivity.captureInProgress.get()) {
                    if (result.myListOfDescriptorProperties.isEmpty() && cameraActivity.autoCapture) {
                        // No detection for more than 4 s: the timer is started only once
                        if (System.currentTimeMillis() - cameraActivity.lastDetectionTime > 4000L) {
                            // Only the first frame past the timeout starts the countdown; later
                            // empty frames leave the block without showing anything.
                            if (!cameraActivity.timeoutStarted.compareAndSet(false, true)) {
                                break showResult;
                            }
                            cameraActivity.zoneDescriptors = result;
                            // Frames already queued are dropped when the countdown starts.
                            cameraActivity.frameQueue.clear();
                            cameraActivity.countdownTimer.start();
                        }
                    } else {
                        // Any detection, or auto capture being off, resets the four second window.
                        cameraActivity.lastDetectionTime = System.currentTimeMillis();
                    }
                    cameraActivity.zoneDescriptors = result;
                    // The preview scale factors go with the result so the UI can map detection
                    // coordinates to the screen.
                    result.ratioH = cameraActivity.previewScaleY;
                    result.ratioW = cameraActivity.previewScaleX;
                    cameraActivity.runOnUiThread(new ShowResultRunnable(cameraActivity, result));
                }
            }
            // Cleared after every frame, shown or not.
            this.activity.processing.set(false);
        }
        // Runs once the loop ends, after running is set to false in onPause.
        if (this.activity.ai != null) {
            this.activity.ai.stop();
        }
    }
}
