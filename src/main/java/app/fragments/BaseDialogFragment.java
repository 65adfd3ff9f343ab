package app.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

/**
 * Base of the app's dialogs: the host activity is told the user's answer.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Receives the answer of the GIF confirmation dialog.
     */
    public interface GifDialogListener {
        void onGifConfirmed();

        void onGifCancelled();
    }

    public GifDialogListener listener;

    /** Counted down when the dialog closes, answered or not: the back key closes it without an answer. */
    public final CountDownLatch closed = new CountDownLatch(1);

    /**
     * The host activity must implement GifDialogListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (GifDialogListener) activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        closed.countDown();
    }
}
