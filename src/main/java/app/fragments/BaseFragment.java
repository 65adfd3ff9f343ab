package app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.prinolin.scrypto.configuration.ConfigurationManager;

import app.scanner.core.util.ConfigHelper;

/**
 * Base of the app's screens: the inflated root view and the app's configuration, which is set as
 * soon as the fragment is attached.
 */
public abstract class BaseFragment extends Fragment {

    public View rootView;
    public ConfigurationManager settings;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initSettings();
    }

    /**
     * Sets settings to the app's ConfigurationManager.
     */
    public void initSettings() {
        settings = ConfigHelper.init(getActivity());
    }

    /**
     * Prepares what the screen reads beyond settings (set on attach); subclasses add their parts.
     */
    public void initialize() {
    }
}
