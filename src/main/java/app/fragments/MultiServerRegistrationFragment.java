package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * No-user registration when several servers are configured: the user picks the server in the spinner
 * before registering.
 */
public class MultiServerRegistrationFragment extends NoUserRegistrationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupServerSpinner();
        return view;
    }
}
