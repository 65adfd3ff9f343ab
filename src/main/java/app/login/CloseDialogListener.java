package app.login;

import android.content.DialogInterface;

import a.a.a.a.a_2;

/**
 * Closes the dialog, clears stored data and then calls a_2.a. These are the same steps as codes 5
 * and 6 when there is no message.
 */
public class CloseDialogListener implements DialogInterface.OnClickListener {
    public final LoginFlowActivity activity;

    public CloseDialogListener(LoginFlowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.activity.clearData();
        a_2.a(this.activity);
    }
}
