/*
 * Builds the disclaimer view each time onCreateView runs, and the button listeners look up the
 * host activity only when tapped, so the activity must implement UiListener or an accept tap fails
 * with a ClassCastException.
 */
package app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.ServerSettings;
import c.c.a.ui.UiListener;
import scryptoTRACE.codepub.R;

/**
 * Shows the disclaimer. With the "acceptance_layout_key" argument it also offers accept and decline:
 * accepting stores "disclaimer_key" and reports done to the activity, declining closes it.
 */
public class DisclaimerFragment extends Fragment {

    public static final String DISCLAIMER_TAG = "DISCLAIMER_TAG";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_disclaimer, container, false);
        // With no arguments, or with no such key, acceptance is false and the screen only shows
        // the text.
        boolean acceptance = getArguments() != null && getArguments().getBoolean("acceptance_layout_key", false);

        rootView.findViewById(R.id.disclaimer_buttons).setVisibility(acceptance ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.disclaimer_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before onDone is called, so it is already stored when
                // the activity moves on.
                ServerSettings.setBoolean(PreferenceManager.getDefaultSharedPreferences(getActivity()), "disclaimer_key", true);
                ((UiListener) getActivity()).onDone();
            }
        });
        rootView.findViewById(R.id.disclaimer_decline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stores nothing, so "disclaimer_key" keeps whatever value it had
                // before.
                getActivity().finish();
            }
        });
        return rootView;
    }
}
