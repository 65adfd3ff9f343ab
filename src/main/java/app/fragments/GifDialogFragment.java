/*
 * Shows a GIF, passed as a Base64 string in the fragment arguments, in a custom dialog with OK and
 * cancel buttons. Each button reports the choice to listener and then dismisses the dialog. Create
 * it through newInstance, because onCreateDialog reads the string back from the arguments. onStart
 * clears the window background, which is only possible once the dialog exists.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

import scryptoTRACE.codepub.R;

/**
 * GifDialogFragment
 */
public class GifDialogFragment extends BaseDialogFragment {
    public static final String TAG = GifDialogFragment.class.getSimpleName();

    public static GifDialogFragment newInstance(String base64GifString) {
        GifDialogFragment fragment = new GifDialogFragment();

        Bundle args = new Bundle();
        // The key must match the one read in onCreateDialog.
        args.putString("base64GifString", base64GifString);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Build dialog
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_veomark_layout, null);
        ImageView gifView = dialogView.findViewById(R.id.gif_view_container);
        ImageButton btnOK = dialogView.findViewById(R.id.vm_dialog_button_ok);
        ImageButton btnCancel = dialogView.findViewById(R.id.vm_dialog_button_cancel);

        String imageBase64 = getArguments().getString("base64GifString");
        // Base64.DEFAULT tolerates line breaks in the input. Input that is not valid Base64 makes
        // decode throw IllegalArgumentException before the dialog is built.
        byte[] imgBytes = Base64.decode(imageBase64, Base64.DEFAULT);
        // If the bytes cannot be read as a GIF, the dialog opens without an image and without
        // OK, so nothing unseen can be confirmed.
        try {
            gifView.setImageDrawable(new GifDrawable(imgBytes));
        } catch (IOException e) {
            e.printStackTrace();
            btnOK.setVisibility(View.GONE);
        }

        //set onclick listeners
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onGifConfirmed();
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onGifCancelled();
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // Touches outside do not close the dialog. The back key can still cancel it, and then
        // neither listener method runs.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Necessary to make the window transparent and show the rounded borders
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

}
