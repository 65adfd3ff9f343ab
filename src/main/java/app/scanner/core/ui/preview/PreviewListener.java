package app.scanner.core.ui.preview;

import android.view.SurfaceHolder;

import app.scan.core.view.preview.PreviewSurfaceCallback;
import app.scan.core.view.preview.ResultViewListener;

/**
 * The manual screen's names for the preview and result-stack callbacks; the defaults bridge them,
 * so one CameraPreview and one ResultStackView serve both screens.
 */
public interface PreviewListener extends PreviewSurfaceCallback, ResultViewListener {
    void bindPreviewHolder(SurfaceHolder holder);

    void resizePreviewLayout();

    void restartPreview();

    String getCode();

    void showProgress();

    void hideProgress();

    /** Re-enables the buttons once the capture is over. */
    void hideButtons();

    @Override
    default void setPreviewSurface(SurfaceHolder holder) {
        bindPreviewHolder(holder);
    }

    @Override
    default void resizePreview() {
        resizePreviewLayout();
    }

    @Override
    default void onPreviewData(byte[] data) {
    }

    @Override
    default String getSavedTag() {
        return getCode();
    }

    @Override
    default void resumeScanning() {
        restartPreview();
    }

    @Override
    default void showProgressBar() {
        showProgress();
    }

    @Override
    default void hideProgressBar() {
        hideProgress();
    }

    @Override
    default void refreshFlashButton() {
        hideButtons();
    }
}
