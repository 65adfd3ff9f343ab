/*
 * Email registration screen. The user enters an address and picks a server zone.
 * RegisterClickListener copies the field into email and sends the form built by
 * buildRequestParams. The reply comes back through onRegistrationResult, which either shows a
 * connection error or stores the account data and passes control to the host's listener. A
 * multi-touch gesture on the root view can add extra server lists to the spinner.
 */
package app.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import c.c.a.ui.ServerResponse;
import app.util.LocaleHelper;
import app.util.NetworkChecker;
import app.util.ServerListHelper;
import app.util.touch.MultiTouchListener;
import scryptoTRACE.codepub.R;

/**
 * Abstract Registration fragment.
 * <p>
 * Handles the user input (email address) for the new license request.
 */

public abstract class RegistrationFragment extends ServerSelectFragment {

    public static final String TAG = RegistrationFragment.class.getSimpleName();

    /**
     * Callback of the multi touch detector, adds the server lists of the test pointers
     */

    public MultiTouchListener.MultiTouchCallback touchListener = new MultiTouchListener.MultiTouchCallback() {

        @Override
        public void onTouchCode(int code) {
            // Touch code 451 adds the production servers and 569 adds the test
            // servers. Other ids change nothing.
            switch (code) {
                case 451:
                    // addServers does nothing when all of these zones are already listed, so
                    // repeating the gesture adds nothing further.
                    addServers(RegistrationFragment.this, ServerListHelper.productionZones, ServerListHelper.productionUrls);
                    break;
                case 569:
                    addServers(RegistrationFragment.this, ConfigurationManagerBase.PRINOLIN_TEST_SERVER_ZONES, ConfigurationManagerBase.PRINOLIN_TEST_SERVER_URLS);
                    break;
                default:

            }
        }

        @Override
        public void onMultiTouchWarning() {
            // Only a short toast appears; the server lists are not changed.
            Toast.makeText(RegistrationFragment.this.getActivity(), R.string.multi_touch_warnin_msg, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The user email input box
     */
    public EditText emailField;

    /**
     * The "no internet connection" alert text
     */
    public TextView noConnectionView;

    /**
     * The progress spinner
     */
    public ProgressBar progressBar;


    /**
     * A temporary cache to store the entered email address
     */
    public String email;
    public Button registerButton;


    /**
     * Appends zones and urls in step, so position i in serverZones keeps matching position i in
     * serverUrls, which onItemSelected relies on. The two lists passed in must have the same
     * length and order. Only zones are checked: if any one is missing, both lists are appended in
     * full.
     */
    public static void addServers(RegistrationFragment fragment, ArrayList zones, ArrayList urls)
    {
        if (!fragment.serverZones.containsAll(zones))
        {

                for (String zone : (ArrayList<String>) zones)
                    fragment.serverZones.add(zone);
                for (String zone : (ArrayList<String>) urls)
                    fragment.serverUrls.add(zone);
                // Refreshes the spinner so the added zones appear.
                fragment.serverAdapter.notifyDataSetChanged();

        }
    }
    /**
     * The keyboard manager
     */

    public InputMethodManager inputMethodManager;

    /**
     * Reads this.email, so it must be set first; RegisterClickListener sets it from the field just
     * before calling this. Each value goes through NetworkChecker.encode before it is added to the
     * form.
     */
    @Override
    public RequestBody buildRequestParams() {

        FormBody.Builder builder = new FormBody.Builder();

        String _appNumber = settings.getAppNumber(getActivity());

        String _manufacturer = Build.MANUFACTURER;
        String _model = Build.MODEL;

        builder.add("email", NetworkChecker.encode(this.email));
        builder.add("device_no", NetworkChecker.encode(_appNumber));
        builder.add("phone_no", NetworkChecker.encode("+410123456789"));
        builder.add("manufacturer", NetworkChecker.encode(_manufacturer));
        builder.add("model", NetworkChecker.encode(_model));

        return builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,  savedInstanceState);


        // inflate fragment layout

        this.rootView = inflater.inflate(R.layout.fragment_resitration, container, false);
        // Both lists must be set before setupServerSpinner, which builds its adapter over
        // serverZones.
        this.serverZones = ServerListHelper.getServerZones(getActivity());
        this.serverUrls = ServerListHelper.getServerUrls();

        // save references

        this.serverSpinner = this.rootView.findViewById(R.id.registrationSpinnerServer);
        this.emailField = this.rootView.findViewById(R.id.registerEmail);
        this.registerButton = this.rootView.findViewById(R.id.registerButton);
        this.progressBar = this.rootView.findViewById(R.id.progressBarRegistration);
        this.noConnectionView = this.rootView.findViewById(R.id.registration_no_connection);

        // setup server spinner
        setupServerSpinner();

        // The listener keeps this fragment and reads emailField, noConnectionView, progressBar and
        // inputMethodManager from it on each click.
        this.registerButton.setOnClickListener(new RegisterClickListener(this));

        // reset other UI views

        this.noConnectionView.setVisibility(View.INVISIBLE);

        // register multitouch validator

        this.touchDetector = new MultiTouchListener(LocaleHelper.gestureCodes, 5, this.touchListener);
        // Touches on the root view feed the detector, which reports gesture codes through
        // touchListener. The base class's onPause clears its recorded touches.
        this.rootView.setOnTouchListener(this.touchDetector);

        return this.rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // if user has just registered (and got mail removed), we can set at this point the user email too

        if (getArguments() != null) {

            // Runs on every start, so whenever the fragment restarts, a default_email argument
            // replaces whatever the user typed.
            if (getArguments().getString("default_email") != null) {

                this.emailField.setText(getArguments().getString("default_email"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // hide progress bar and show keyboard

        this.progressBar.setVisibility(View.GONE);
        this.emailField.requestFocus();

        // RegisterClickListener uses this field to close the keyboard, so it is set before the
        // screen can be clicked.
        this.inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.inputMethodManager.showSoftInput(this.emailField, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onRegistrationResult(ServerResponse response) {

        // Hidden for every outcome, before the status is examined.
        this.progressBar.setVisibility(View.GONE);

        switch (response.status) {
            // 5: server unreachable, 4: no connection
            case 5:
            case 4:


                // For status 5, showResult shows only a non-empty server message. For status 4 it
                // shows the no-connection text. In both cases it makes the view visible.
                showResult(this.noConnectionView, response);
                break;
            default:

                // Stores the email that was sent, which is the field's trimmed text at click time.
                settings.saveUsername(this.email);
                settings.savePhoneNumber("+410123456789");
                settings.saveServerMessage(response.message);
                settings.saveServerResponseStatus(response.status);

                // Status 1 goes to listener.onClick. Any other status apart from 4 and 5 goes to
                // onMessage with the server's message.
                if (response.status == 1)
                    this.listener.onClick();
                else
                    this.listener.onMessage(response.status, response.message);
        }
    }

    /**
     * A retry timeout message has no effect on this screen.
     */
    @Override
    public void onRetryTimeout() {


    }


}
