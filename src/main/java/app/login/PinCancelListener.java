/*
 * Handles cancelling the PIN dialog with Back or an outside touch: it hides the keyboard from the
 * PIN field, dismisses the dialog and finishes the login activity, which stops the login flow.
 */
package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PinCancelListener implements DialogInterface.OnCancelListener {
    public final LoginFlowActivity activity;
    public final EditText pinInput;

    public PinCancelListener(LoginFlowActivity activity, EditText pinInput) {
        this.activity = activity;
        this.pinInput = pinInput;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.pinInput.getWindowToken(), 0);
        dialog.dismiss();
        this.activity.finish();
    }
}
