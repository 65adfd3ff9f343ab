package app.util.touch;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Watches taps on a view for hidden touch codes.
 * <p>
 * Each tap (from the first finger down to the last finger up) counts the most fingers it had on the
 * screen. A code is entered when the last taps match its value (finger counts separated by commas).
 * More fingers than allowed at once gives a warning and starts over.
 */
public class MultiTouchListener implements View.OnTouchListener {

    /**
     * Receives the recognised codes and the warnings
     */
    public interface MultiTouchCallback {

        void onTouchCode(int code);

        void onMultiTouchWarning();
    }

    /**
     * The finger counts of the taps so far
     */
    public final List<Integer> touches = new ArrayList<Integer>();

    public final Map<Integer, String> codes;

    public final int maxPointers;

    public final MultiTouchCallback callback;

    /**
     * The most fingers of the current tap, 0 after a warning until all fingers are up
     */
    private int fingers;

    public MultiTouchListener(Map<Integer, String> codes, int maxPointers, MultiTouchCallback callback) {
        this.codes = codes;
        this.maxPointers = maxPointers;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fingers = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (fingers == 0) {
                    break;
                }
                fingers = Math.max(fingers, event.getPointerCount());
                if (fingers > maxPointers) {
                    fingers = 0;
                    touches.clear();
                    callback.onMultiTouchWarning();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (fingers > 0) {
                    touches.add(fingers);
                    checkCodes();
                }
                fingers = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                fingers = 0;
                break;
        }
        return true;
    }

    private void checkCodes() {
        String entered = touches.toString().replaceAll("[\\[\\] ]", "");
        for (Map.Entry<Integer, String> code : codes.entrySet()) {
            if (entered.equals(code.getValue()) || entered.endsWith("," + code.getValue())) {
                touches.clear();
                callback.onTouchCode(code.getKey());
                return;
            }
        }
    }
}
