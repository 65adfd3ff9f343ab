package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scryptoTRACE.codepub.R;

/**
 * The VeoMark GIF confirmation dialog shows the image, and OK and Cancel reach the listener and
 * close it.
 */
@RunWith(RobolectricTestRunner.class)
public class GifDialogFragmentTest {

    /** A 1x1 GIF. */
    private static final String GIF = "R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

    public static class Host extends Activity implements BaseDialogFragment.GifDialogListener {
        int confirmed;
        int cancelled;

        @Override
        public void onGifConfirmed() {
            confirmed++;
        }

        @Override
        public void onGifCancelled() {
            cancelled++;
        }
    }

    private static Dialog show(Host host) {
        GifDialogFragment dialog = GifDialogFragment.newInstance(GIF);
        dialog.show(host.getFragmentManager(), GifDialogFragment.TAG);
        host.getFragmentManager().executePendingTransactions();
        return dialog.getDialog();
    }

    @Test
    public void showsTheImageAndReportsOkAndCancel() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Dialog dialog = show(host);
        assertNotNull(((ImageView) dialog.findViewById(R.id.gif_view_container)).getDrawable());
        dialog.findViewById(R.id.vm_dialog_button_ok).performClick();
        assertEquals(1, host.confirmed);
        assertFalse(dialog.isShowing());

        dialog = show(host);
        dialog.findViewById(R.id.vm_dialog_button_cancel).performClick();
        assertEquals(1, host.cancelled);
        assertEquals(1, host.confirmed);
        assertFalse(dialog.isShowing());
    }
}
