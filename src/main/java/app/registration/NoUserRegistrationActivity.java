/*
 * Picks the registration screen once the disclaimer is accepted. A manual_registration flag in the
 * private registration_state_prefs file chooses between the stored-account path and the
 * server-list path. The stored-account path follows configManager's username, validation flag and
 * server message; the server-list path reuses or creates a single-server or multi-server fragment.
 * The class also owns the progress image and spinner and binds the header views the base class
 * uses.
 */
package app.registration;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.fragments.BaseRegistrationFragment;
import app.fragments.FragmentTags;
import app.fragments.MultiServerRegistrationFragment;
import app.fragments.NoUserRegistrationFragment;
import app.fragments.PollingRegistrationFragment;
import app.ui.UiState;
import app.util.ServerListHelper;

import scryptoTRACE.codepub.R;

public abstract class NoUserRegistrationActivity extends BaseRegistrationActivity {
  public static final String TAG = NoUserRegistrationActivity.class.getSimpleName();

  public ImageView registrationImage;

  public ProgressBar progressBar;

  @Override
  public void checkRegistrationState() {
    SharedPreferences sharedPreferences = getSharedPreferences("registration_state_prefs",
        Context.MODE_PRIVATE);
    // Manual path: no username opens the form prefilled with an address built from the app number;
    // an unvalidated account shows the stored server status and message, or the empty form when no
    // message is stored.
    if (sharedPreferences.getBoolean("manual_registration", false)) {
      boolean accountValidation = configManager.getAccountValidation();
      String mail = configManager.getUsername().trim();
      if (mail == null || mail.isEmpty()) {
        showRegistration(
            configManager.getAppNumber(this) + "_noreg@noreply.example");
      } else if (!accountValidation) {
        String message = configManager.getServerMsg();
        int status = configManager.getServerResponseStatus();
        if (message == null || message.isEmpty()) {
          showRegistration(null);
        } else {
          showServerMessage(status, message);
        }
      }
    } else {
      // Exactly one server. A fragment under the polling TAG is reused, otherwise a new
      // NoUserRegistrationFragment goes under that tag. With zero servers neither branch runs.
      if (!ServerListHelper.getServerZones(this).isEmpty()
          && ServerListHelper.getServerZones(this).size() == 1) {
        backButton.setVisibility(View.GONE);
        titleText.setText(R.string.registration);
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PollingRegistrationFragment.TAG);
        replaceFragment(fragment != null ? fragment : new NoUserRegistrationFragment(),
            R.id.content_frame_registration, PollingRegistrationFragment.TAG);
      } else if (ServerListHelper.getServerZones(this).size() > 1) {
        backButton.setVisibility(View.GONE);
        titleText.setText(R.string.registration_advertisement);
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FragmentTags.MULTI_SERVER_TAG);
        replaceFragment(
            fragment != null ? fragment : new MultiServerRegistrationFragment(),
            R.id.content_frame_registration,
            FragmentTags.MULTI_SERVER_TAG);
      }
    }
  }

  @Override
  public void onMessage(final Integer status, final String message) {
    showServerMessage(status, message);
  }

  @Override
  public void setLoading(boolean loading) {
    showProgress(loading);
  }

  /**
   * Image and spinner are always shown or hidden together.
   */
  public void showProgress(final boolean show) {
    registrationImage.setVisibility(show ? View.VISIBLE : View.GONE);
    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.no_user_registration_activity);
    registrationImage = (ImageView) findViewById(R.id.noUserRegistrationImage);
    progressBar = (ProgressBar) findViewById(R.id.progressBarNoUserReigstration);
    titleText = (TextView) findViewById(R.id.textViewHeaderTitleRegistration);
    backButton = (ImageView) findViewById(R.id.content_inner_framelayout_registration_back_button);
    backButton.setVisibility(View.GONE);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override public void onResume() {
    // Runs after the base class reloads disclaimerAccepted; while the disclaimer is pending the
    // progress views are hidden so it shows without a spinner.
    super.onResume();
    if (!disclaimerAccepted) {
      showProgress(false);
    }
  }

  @Override
  public void onWarn() {
    // Inverse of checkRegistrationState's switch: without manual registration a fresh
    // NoUserRegistrationFragment goes under BaseRegistrationFragment.TAG, with it the empty form
    // is shown.
    SharedPreferences sharedPreferences = getSharedPreferences("registration_state_prefs",
        Context.MODE_PRIVATE);
    if (!sharedPreferences.getBoolean("manual_registration", false)) {
      backButton.setVisibility(View.GONE);
      UiState state = UiState.REGISTER;
      titleText.setText(R.string.registration);
      showProgress(false);
      replaceFragment(new NoUserRegistrationFragment(),
          R.id.content_frame_registration,
          BaseRegistrationFragment.TAG);
    } else {
      showRegistration(null);
    }
  }
}
