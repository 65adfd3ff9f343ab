/*
 * Runs registration without a user account. onCreateView binds the inherited status, error, retry
 * and register views, loads the server URLs and zones, and wires both buttons to
 * startRegistration. Each onResume resets state and then takes one of three paths. With exactly
 * one server zone it registers straight away; with a stored username it polls at once. Otherwise
 * it hides the status views and waits on a multi-touch gesture detector whose codes can append
 * extra test servers to the lists behind the server spinner.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import app.util.LocaleHelper;
import app.util.ServerListHelper;
import app.util.touch.MultiTouchListener;

import java.util.ArrayList;

import scryptoTRACE.codepub.R;

public class NoUserRegistrationFragment extends PollingRegistrationFragment {

    public static final String TAG = NoUserRegistrationFragment.class.getSimpleName();

	public NoUserRegistrationFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentView = inflater.inflate(R.layout.fragment_registration_nouser,
				container, false);
		statusView = (TextView) contentView.findViewById(R.id.statusNoInternetNoUserRegistration);
        errorView = (TextView) contentView.findViewById(R.id.statusNoInternetNoServer);

		retryButton = (Button) contentView.findViewById(R.id.buttonNoUserRegistrationTryAgain);
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startRegistration();
			}
		});

        serverUrls = ServerListHelper.getServerUrls();
        serverZones= ServerListHelper.getServerZones(getActivity());

        serverSpinner = (Spinner) contentView.findViewById(R.id.spinnerNoUserServer);
        registerButton = (Button) contentView.findViewById(R.id.registerButtonNoUser);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegistration();
            }
        });

		return contentView;
	}


    /**
     * Zones and URLs are appended in step, so the two lists must be the same length and in
     * matching order to keep each zone at the same index as its URL.
     */
    public static void addServersAndZones(final NoUserRegistrationFragment fragment, final ArrayList<String> serverZones, final ArrayList<String> serverUrls) {
        // Nothing is added when every given zone is already present; if only some are, all zones
        // and URLs are appended again, duplicates included.
        final boolean hasChanges = !fragment.serverZones.containsAll(serverZones);
        if (hasChanges) {
            for (String value : serverZones) {
                fragment.serverZones.add(value);
            }

            for (String value : serverUrls) {
                fragment.serverUrls.add(value);
            }
            // serverAdapter must be non-null here; the notify makes the spinner show the appended
            // entries.
            fragment.serverAdapter.notifyDataSetChanged();
        }
    }

    public MultiTouchListener.MultiTouchCallback callback = new MultiTouchListener.MultiTouchCallback() {
        @Override
        public void onMultiTouchWarning() {
            Toast.makeText(getActivity(), R.string.multi_touch_warnin_msg, Toast.LENGTH_SHORT).show();
        }

        // Special touch codes unlock additional test servers.
        @Override
        public void onTouchCode(final int touchCount) {
            // Any count other than the two listed codes is ignored.
            switch (touchCount) {
                case 451:
                    addServersAndZones(NoUserRegistrationFragment.this, ServerListHelper.testServerZones, ServerListHelper.testServerUrls);
                    break;
                case 569:
                    addServersAndZones(NoUserRegistrationFragment.this, ConfigurationManagerBase.PRINOLIN_TEST_SERVER_ZONES, ConfigurationManagerBase.PRINOLIN_TEST_SERVER_URLS);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        resetState();

        SharedPreferences prefs = getActivity().getSharedPreferences("registration_state_prefs", Context.MODE_PRIVATE);

        // This branch runs only when exactly one server zone exists; the default zone is stored
        // under server_zone and registration starts immediately.
        if(!ServerListHelper.getServerZones(getActivity()).isEmpty() && ServerListHelper.getServerZones(getActivity()).size() == 1) {
            String server_zone_string = ServerListHelper.defaultServerZone;
            settings.saveStringPreferences("server_zone", server_zone_string);
            startRegistration();
        } else {
            // A non-empty stored username makes the fragment poll at once with zero delay instead
            // of waiting for user input.
            if (settings.getUsername() != null && settings.getUsername().length() > 0) {
                scheduleRequest(0);
            } else {
                listener.setVisible(false);
                retryButton.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.INVISIBLE);
                // The detector is rebuilt on every resume that reaches this branch and replaces
                // any previous touch listener on the content view.
                touchDetector = new MultiTouchListener(LocaleHelper.gestureCodes, 5, callback);
                contentView.setOnTouchListener(touchDetector);
            }
        }
    }
}
