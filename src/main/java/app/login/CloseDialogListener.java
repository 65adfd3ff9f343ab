package app.login;

import android.content.DialogInterface;

import core.app.AppInfo;

/**
 * Closes the dialog, clears stored data and then restarts the login flow. These are the same steps as codes 5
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
        AppInfo.openMain(this.activity);
    }
}
