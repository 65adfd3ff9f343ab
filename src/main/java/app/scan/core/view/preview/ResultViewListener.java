package app.scan.core.view.preview;

import android.graphics.Bitmap;

import app.scan.core.zone.RecognitionResult;

/**
 * The screen behind a {@link app.scan.core.view.preview.result.ResultStackView}.
 */
public interface ResultViewListener {
    void showProductPicture(Bitmap bitmap);

    /** The code of the last result, or null. */
    String getSavedTag();

    void resumeScanning();

    void showProgressBar();

    void hideProgressBar();

    void refreshFlashButton();

    String getXmlVersion();

    default void hideDescriptorView() {
    }

    default void hideGuidanceView() {
    }

    default void onRecognitionResult(RecognitionResult result) {
    }

    default void onScanStopped() {
    }
}
