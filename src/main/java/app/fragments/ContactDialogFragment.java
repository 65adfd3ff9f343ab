/*
 * Base class for contact screens, built on DbFragment. A handler held by the fragment passes
 * contact results to onContactResult, which is empty here and has an effect only when overridden.
 * Helper methods build alert dialogs, themed on newer Android versions, a spinner progress dialog
 * that the user cannot cancel, and success and failure dialogs. Further helpers build Basic
 * credentials from the stored settings and check a phone number's format. No method here dismisses
 * progressDialog, so whoever shows it must also close it.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.prinolin.scrypto.controller.MainMenuActivity;

import java.lang.ref.WeakReference;

import app.net.task.StatusHolder;
import okhttp3.Credentials;
import scryptoTRACE.codepub.R;

public class ContactDialogFragment extends DbFragment {
    /**
     * Built once per fragment instance. It reaches the fragment only through a weak reference, so
     * a pending message does not keep a destroyed fragment alive.
     */
    public final ContactHandler handler = new ContactHandler(this);
    /**
     * Set by showProgressDialog, and each call replaces it with a new dialog.
     */
    public ProgressDialog progressDialog;

    public static class ContactHandler extends Handler {
        public final WeakReference<ContactDialogFragment> ownerRef;

        public ContactHandler(ContactDialogFragment owner) {
            // The no-argument Handler constructor binds to the Looper of the thread that creates
            // the fragment, so handleMessage runs on that thread.
            super();
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactDialogFragment owner = this.ownerRef.get();

            // contact result; it is dropped once the fragment has been collected
            if (msg.what == 835 && owner != null) {

                // A sender of what 835 must put a StatusHolder in obj, or this cast throws
                // ClassCastException.
                owner.onContactResult((StatusHolder) msg.obj);
            }
        }
    }

    /**
     * Callback to handle data contact result
     */
    public void onContactResult(StatusHolder status) {
    }

    /**
     * Create AlertDialog builder. On Android >= 5.0 the dialog will be themed
     *
     * @return builder
     */
    public final AlertDialog.Builder createAlertBuilder() {
        final int currentVersion = Build.VERSION.SDK_INT;
        AlertDialog.Builder builder;

        // Only API 21 (Lollipop) and above get the custom dialog theme. Older versions use the
        // default builder.
        if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Unica_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        return builder;
    }

    /**
     * Returns the Basic authorization header of the current user
     *
     * @return string
     */
    public String getBasicCredentials() {
        // The username is trimmed but the password is not. Credentials.basic joins them as
        // user:password, Base64-encodes the result and adds the "Basic " prefix. getActivity()
        // must be non-null, so call this only while attached.
        String email = this.settings.getUsername().trim();
        String apiSecret = settings.getPassword(getActivity().getApplicationContext());
        return Credentials.basic(email, apiSecret);
    }

    public boolean isValidPhone(String phone) {
        // An empty string counts as valid. Otherwise the number needs a plus sign, a first digit
        // from 1 to 9, then 7 to 20 digits. "+12345678" passes, since '1' is followed by 7 digits.
        // "+1234567" fails with only 6 after the '1', and "12345678" fails without the plus.
        return phone.isEmpty() || phone.matches("^\\+[1-9]{1}[0-9]{7,20}$");
    }

    public void showProgressDialog() {
        // progress bar dialog
        this.progressDialog = new ProgressDialog(this.getActivity(), R.style.Theme_Unica_Dialog_Alert);
        this.progressDialog.setTitle(R.string.contact_msg_transmission);
        this.progressDialog.setMessage(this.getActivity().getResources().getString(R.string.contact_msg_wait));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setIndeterminate(true);
        // Not cancelable, so the spinner stays on screen until code dismisses it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setInverseBackgroundForced(true);
        this.progressDialog.show();
    }

    public void showContactFailureDialog() {
        AlertDialog.Builder builder = createAlertBuilder();
        builder.setTitle(R.string.contact_title_ko);
        builder.setMessage(R.string.contact_msg_ko);
        builder.setCancelable(false);
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton(R.string.msg_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showContactSuccessDialog() {
        AlertDialog.Builder builder = createAlertBuilder();
        builder.setTitle(R.string.contact_title_ok);
        builder.setMessage(R.string.contact_msg_ok);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            // OK switches the activity to the products fragment. The cast requires the host to be a
            // MainMenuActivity.
            public void onClick(DialogInterface dialog, int id) {
                ((MainMenuActivity) getActivity()).showFragment(MainMenuActivity.PRODUCTS);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
