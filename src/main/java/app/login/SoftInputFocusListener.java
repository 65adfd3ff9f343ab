/*
 * Makes the keyboard show while the PIN field has focus, by setting the soft input mode of the
 * dialog window; losing focus leaves the mode unchanged.
 */
package app.login;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

public class SoftInputFocusListener implements View.OnFocusChangeListener {
    public final AlertDialog dialog;

    public SoftInputFocusListener(LoginFlowActivity activity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
