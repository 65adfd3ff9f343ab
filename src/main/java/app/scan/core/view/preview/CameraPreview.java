package app.scan.core.view.preview;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The camera preview surface. It hands its holder to the screen and starts, resizes and stops the
 * preview as the surface is created, changed and destroyed.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public PreviewSurfaceCallback callback;

    public CameraPreview(Context context, PreviewSurfaceCallback callback) {
        super(context);
        this.callback = callback;
        // The screens read the layout params before the view is attached.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        getHolder().addCallback(this);
    }

    /** Detaches the preview from the screen; later surface events are ignored. */
    public void release() {
        getHolder().removeCallback(this);
        callback = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (callback != null) {
            callback.setPreviewSurface(holder);
            callback.startCameraPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (callback != null) {
            callback.resizePreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (callback != null) {
            callback.stopCameraPreview();
        }
    }
}
