/*
 * Builds the status screen from the "message" argument that create() puts in the bundle, while the
 * retry button defers to the host activity, which must implement UiListener.
 */
package app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import c.c.a.ui.UiListener;
import scryptoTRACE.codepub.R;

/**
 * Shows the status of the registration with the server's message. "Try again" hands back to the
 * activity (UiListener.onWarn), which shows a registration screen again.
 */
public class RegistrationCheckingFragment extends Fragment {

    public static final String CHECKING_TAG = "CHECKING_TAG";

    public static RegistrationCheckingFragment create(String message, Integer status) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        RegistrationCheckingFragment fragment = new RegistrationCheckingFragment();
        fragment.setArguments(bundle);
        // The message goes in through setArguments, so it is still there when the system recreates
        // the fragment.
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration_checking, container, false);
        ((TextView) rootView.findViewById(R.id.registration_checking_message)).setText(getArguments().getString("message"));
        rootView.findViewById(R.id.registration_checking_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UiListener) getActivity()).onWarn();
            }
        });
        return rootView;
    }
}
