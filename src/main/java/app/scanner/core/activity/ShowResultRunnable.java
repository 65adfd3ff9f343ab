package app.scanner.core.activity;

import android.view.View;

import app.zone.result.MultiZoneResult;

import com.prinolin.scrypto.controller.Camera1AutomaticPictureTakingActivity;

/**
 * Shows one detection-thread result on the automatic screen (UI thread): the debug texts, the
 * line limits and the descriptors found, and counts the frames with a detection towards capture.
 */
public class ShowResultRunnable implements Runnable {
    public final Camera1AutomaticPictureTakingActivity activity;
    public final MultiZoneResult result;

    public ShowResultRunnable(Camera1AutomaticPictureTakingActivity activity, MultiZoneResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        Camera1AutomaticPictureTakingActivity a = activity;
        if (a.isFinishing()) {
            return;
        }
        if (a.debugMode) {
            a.blurText.setText("Blur: " + result.blurOnTransitionLength);
            a.intensityRangeLabel.setText("Range: " + result.intensityRangeIndicator);
            a.textViewDebug.setText(result.toString());
        }
        a.limitDescriptorAreaView.setLimits(result.limits, result.ratioW, result.ratioH);
        a.limitDescriptorAreaView.setVisibility(a.debugMode ? View.VISIBLE : View.INVISIBLE);

        if (!result.myListOfDescriptorProperties.isEmpty()) {
            a.detectionActive = true;
            a.descriptorView.setDetections(result.myListOfDescriptorProperties, result.ratioW, result.ratioH);
            a.descriptorView.setVisibility(View.VISIBLE);
            a.guidanceView.active = true;
            a.guidanceView.setVisibility(View.VISIBLE);
            a.onGuidanceUpdated();
            if (a.frameHistory.count < a.frameHistory.capacity) {
                a.frameHistory.count++;
                if (a.frameHistory.count == a.frameHistory.capacity) {
                    // Enough frames with a detection: the countdown to the capture is shown, and
                    // the auto-capture loop focuses again, which takes the picture.
                    a.autoCapturePending = false;
                    a.stabilityButton.setVisibility(View.VISIBLE);
                    a.updateCountdown();
                }
            }
        } else {
            a.detectionActive = false;
            if (a.timeoutStarted.get()) {
                // The no-detection countdown has started: the capture is under way and takes the
                // whole frame when the countdown ends.
                a.captureInProgress.set(true);
                return;
            }
            a.guidanceView.active = false;
            a.hideDescriptorView();
            a.hideGuidanceView();
            a.onDescriptorLost();
        }
    }
}
