/*
 * Shows the splash layout and, after a fixed delay, opens the login screen and finishes the
 * hosting activity. onResume schedules that switch on a main-thread handler and onPause cancels
 * it, so leaving early keeps login from opening, and each return restarts the full delay.
 */
package app.scanner.core.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinolin.scrypto.controller.login.LoginActivity;

import core.app.AppInfo;

import scryptoTRACE.codepub.R;

/**
 * The splash screen: shows the app's version for a moment, then opens the login and closes the
 * start screen.
 */
public class SplashFragment extends Fragment {
    /**
     * Delay in milliseconds: 1500 ms, counted again from every onResume.
     */
    public static final long SPLASH_MS = 1500;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable openLogin = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            // Skips the switch when the fragment is detached or its activity is already closing.
            if (activity != null && !activity.isFinishing()) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash, container, false);
        // The label is looked up in the activity's views; if it is absent, no version is shown.
        TextView version = getActivity().findViewById(R.id.textView_app_version);
        if (version != null) {
            version.setText("v" + AppInfo.getVersion(getActivity()));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(openLogin, SPLASH_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(openLogin);
    }
}
