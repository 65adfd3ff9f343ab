/*
 * Handles the request-PIN button: it closes the dialog, hides the keyboard and starts another sync
 * check without storing any typed text, so the stored PIN is left as it was.
 */
package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PinRequestListener implements DialogInterface.OnClickListener {
    public final LoginFlowActivity activity;
    public final EditText pinInput;

    public PinRequestListener(LoginFlowActivity activity, EditText pinInput) {
        this.activity = activity;
        this.pinInput = pinInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
        // The new check replaces syncCheckTask, so onSyncCheckResult reads the message of the latest check.
        this.activity.startSyncCheck();
    }
}
