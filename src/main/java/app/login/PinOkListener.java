/*
 * Handles the OK button of the PIN dialog: after the dialog closes and the keyboard hides, the
 * typed text, possibly empty, is stored in the shared SyncHelper field and a new sync check starts
 * from the activity.
 */
package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.scanner.core.util.SyncHelper;

public class PinOkListener implements DialogInterface.OnClickListener {
    public final LoginFlowActivity activity;
    public final EditText pinInput;

    public PinOkListener(LoginFlowActivity activity, EditText pinInput) {
        this.activity = activity;
        this.pinInput = pinInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing first frees the window before a new dialog from the next result can appear.
        dialog.dismiss();

        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.pinInput.getWindowToken(), 0);

        String value = this.pinInput.getText().toString();
        // The next sync check sends the typed PIN.
        SyncHelper.pin = value;
        // Starts a new sync check, whose outcome comes back through onSyncCheckResult.
        this.activity.startSyncCheck();
    }
}
