package app.scan.core.view.preview;

import android.view.SurfaceHolder;

/**
 * What {@link CameraPreview} asks of its screen as its surface comes and goes.
 */
public interface PreviewSurfaceCallback {
    void setPreviewSurface(SurfaceHolder holder);

    void startCameraPreview();

    void stopCameraPreview();

    void resizePreview();

    /** A preview frame delivered outside the buffered camera callback. */
    void onPreviewData(byte[] data);
}
