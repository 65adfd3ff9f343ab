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
        if (activity.isFinishing()) {
            return;
        }
        if (activity.debugMode) {
            activity.blurText.setText("Blur: " + result.blurOnTransitionLength);
            activity.intensityRangeLabel.setText("Range: " + result.intensityRangeIndicator);
            activity.textViewDebug.setText(result.toString());
        }
        activity.limitDescriptorAreaView.setLimits(result.limits, result.ratioW, result.ratioH);
        activity.limitDescriptorAreaView.setVisibility(activity.debugMode ? View.VISIBLE : View.INVISIBLE);

        if (!result.myListOfDescriptorProperties.isEmpty()) {
            activity.detectionActive = true;
            activity.descriptorView.setDetections(result.myListOfDescriptorProperties, result.ratioW, result.ratioH);
            activity.descriptorView.setVisibility(View.VISIBLE);
            activity.guidanceView.active = true;
            activity.guidanceView.setVisibility(View.VISIBLE);
            activity.onGuidanceUpdated();
            if (activity.frameHistory.count < activity.frameHistory.capacity) {
                activity.frameHistory.count++;
                if (activity.frameHistory.count == activity.frameHistory.capacity) {
                    // Enough frames with a detection: the countdown to the capture is shown, and
                    // the auto-capture loop focuses again, which takes the picture.
                    activity.autoCapturePending = false;
                    activity.stabilityButton.setVisibility(View.VISIBLE);
                    activity.updateCountdown();
                }
            }
        } else {
            activity.detectionActive = false;
            if (activity.timeoutStarted.get()) {
                // The no-detection countdown has started: the capture is under way and takes the
                // whole frame when the countdown ends.
                activity.captureInProgress.set(true);
                return;
            }
            activity.guidanceView.active = false;
            activity.hideDescriptorView();
            activity.hideGuidanceView();
            activity.onDescriptorLost();
        }
    }
}
