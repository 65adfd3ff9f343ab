/*
 * Handles the skip button of the PIN dialog: it closes the dialog, hides the keyboard and calls
 * attemptLogin, which downloads configuration or opens registration with no PIN entered.
 */
package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PinSkipListener implements DialogInterface.OnClickListener {
    public final LoginFlowActivity activity;
    public final EditText pinInput;

    public PinSkipListener(LoginFlowActivity activity, EditText pinInput) {
        this.activity = activity;
        this.pinInput = pinInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();

        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.pinInput.getWindowToken(), 0);
        activity.attemptLogin();
    }
}
