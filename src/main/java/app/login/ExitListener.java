package app.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.scanner.core.activity.BaseActivity;

/**
 * OK of the server's delete message: asks the system to uninstall this package, then closes the
 * screen.
 */
public class ExitListener implements DialogInterface.OnClickListener {
    public final LoginFlowActivity activity;

    public ExitListener(LoginFlowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + BaseActivity.packageName));
        activity.startActivity(intent);
        activity.finish();
    }
}
