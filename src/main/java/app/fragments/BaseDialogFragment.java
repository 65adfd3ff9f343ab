package app.fragments;

import android.app.Activity;
import android.app.DialogFragment;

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

    /**
     * The host activity must implement GifDialogListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (GifDialogListener) activity;
    }
}
