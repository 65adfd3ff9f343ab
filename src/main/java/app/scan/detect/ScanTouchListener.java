/*
 * Handles touches on the scan view: a press shows the touch hint, hides the overlay and, in the
 * ONLY scan mode, takes a picture at once.
 */
package app.scan.detect;

import android.view.MotionEvent;
import android.view.View;

import app.scanner.core.activity.BaseActivity;

public class ScanTouchListener implements View.OnTouchListener {
    public final ScanActivityBase activity;

    public ScanTouchListener(ScanActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.activity.touchHint.setVisibility(View.VISIBLE);
            this.activity.overlayView.setVisibility(View.INVISIBLE);
            final BaseActivity.ScanMode scanMode = this.activity.getScanMode();
            if (scanMode == BaseActivity.ScanMode.ONLY) {
                this.activity.captureNow();
            }
        }

        // Returns true for every event, so later events of the gesture still reach this listener.
        return true;
    }
}
