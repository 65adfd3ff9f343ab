package app.fragments;

import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.executor.TaskRunner;
import app.net.task.RegistrationRequest;
import app.util.NetworkChecker;
import okhttp3.RequestBody;
import scryptoTRACE.codepub.R;

/**
 * RegisterClickListener
 * */

public class RegisterClickListener implements View.OnClickListener
{
    public final RegistrationFragment owner;

    /**
     * The owning fragment supplies the views, the message handler and the settings used on each
     * click.
     */
    public RegisterClickListener(RegistrationFragment owner)
    {
        this.owner = owner;
    }

    /**
     * The connectivity check comes first, so with no connection the error shows whatever was
     * typed. When connected but the email fails the pattern, nothing is sent and no message is
     * shown.
     */
    @Override
    public void onClick(View v)
    {
        final RegistrationFragment fragment = this.owner;

        // get entered email address

        fragment.email = this.owner.emailField.getText().toString().trim();

        // clear view
        fragment.noConnectionView.setVisibility(View.INVISIBLE);

        // ensure that the email is valid

        boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(fragment.email).matches();

        // close keyboard

        fragment.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // send the request if the internet is available and the email is valid

        if (!NetworkChecker.isConnected(fragment.getActivity()))
        {


            fragment.noConnectionView.setText(fragment.getResources().getString(R.string.registration_no_connection));
            fragment.noConnectionView.setVisibility(View.VISIBLE);

        } else if (isValidEmail) {

            // generate and send data formatted with the required attributes

            RequestBody data = fragment.buildRequestParams();

            // send request
            RegistrationRequest task = new RegistrationRequest(fragment.messageHandler, data, fragment.settings.getRegistrationServerUrl());
            // The result reaches fragment.messageHandler and then onRegistrationResult, which
            // hides the progress bar again.
            TaskRunner.run(task);

            fragment.progressBar.setVisibility(View.VISIBLE);

        }

    }
}
