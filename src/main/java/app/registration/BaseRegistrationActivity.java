/*
 * Drives the shared registration screens: onResume reads the persisted disclaimer flag and either
 * shows the disclaimer with its acceptance layout or defers to checkRegistrationState. Each screen
 * swaps a fragment into content_frame_registration and sets the title and back button, so
 * subclasses must assign titleText and backButton before any of these methods run. UiListener
 * callbacks route back into the same methods.
 */
package app.registration;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.scanner.core.activity.BaseActivity;
import app.fragments.DisclaimerFragment;
import app.fragments.RegistrationCheckingFragment;
import c.c.a.ui.UiListener;
import app.ui.UiState;
import app.util.ServerSettings;

import scryptoTRACE.codepub.R;

/**
 * Base activity which shows the disclaimer and then calls the implementation of checkRegistrationState
 * when needed. The behaviour of checkRegistrationState is left up to the subclasses
 */
public abstract class BaseRegistrationActivity extends BaseActivity implements UiListener {
  public static final String TAG = BaseRegistrationActivity.class.getSimpleName();
  public TextView titleText;
  public ImageView backButton;
  public boolean disclaimerAccepted;

  public BaseRegistrationActivity() {
    UiState state = UiState.ADVERTISEMENT;
  }

  /**
   * A non-null defaultEmail reaches RegistrationFragment as the default_email argument; null
   * leaves it without arguments. The cast below requires the running activity to be a
   * NoUserRegistrationActivity.
   */
  public void showRegistration(String defaultEmail) {
    backButton.setVisibility(View.GONE);
    UiState state = UiState.REGISTER;
    titleText.setText(R.string.registration);
    ((NoUserRegistrationActivity) this).showProgress(false);
    Fragment fragment = new RegistrationFragment();
    if (defaultEmail != null) {
      Bundle bundle = new Bundle();
      bundle.putString("default_email", defaultEmail);
      fragment.setArguments(bundle);
    }
    replaceFragment(fragment, R.id.content_frame_registration,
        RegistrationFragment.TAG);
  }

  /**
   * Persists account validation, then opens the main screen.
   */
  @Override public void onClick() {
    configManager.saveAccountValidation(true);
    core.app.AppInfo.openMain(this);
  }

  @Override public void requestDisclaimer(boolean showAcceptance) {
    showDisclaimer(showAcceptance);
  }

  /**
   * Any disclaimer under its tag is removed in a separate transaction first. With showAcceptance
   * the new fragment gets acceptance_layout_key=true and is committed directly with a fade;
   * otherwise the replaceFragment helper is used.
   */
  public void showDisclaimer(boolean showAcceptance) {
    backButton.setVisibility(View.VISIBLE);
    titleText.setText(R.string.about_disclaimer);
    FragmentManager fm = getFragmentManager();
    Fragment fragment = fm.findFragmentByTag(DisclaimerFragment.DISCLAIMER_TAG);
    FragmentTransaction fragTran;
    if (fragment != null && fm.beginTransaction() != null) {
      fm.beginTransaction().remove(fragment).commit();
    }
    if (showAcceptance) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("acceptance_layout_key", true);
      fragment = new DisclaimerFragment();
      fragment.setArguments(bundle);
    } else {
      fragment = new DisclaimerFragment();
    }
    if (showAcceptance) {
      fragTran = fm.beginTransaction();
      fragTran.replace(R.id.content_frame_registration, fragment,
          DisclaimerFragment.DISCLAIMER_TAG);
      fragTran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      fragTran.commit();
    } else {
      replaceFragment(fragment, R.id.content_frame_registration,
          DisclaimerFragment.DISCLAIMER_TAG);
    }
  }

  /**
   * Re-runs the subclass's registration check when a fragment reports completion.
   */
  @Override
  public void onDone() {
    checkRegistrationState();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // requestFeature must come before content is added; subclasses call setContentView after this
    // super.onCreate returns, which keeps that order.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-read on every resume, defaulting to false, and kept in the field for subclasses to check
    // after super.onResume.
    disclaimerAccepted = ServerSettings.getBoolean(this, "disclaimer_key",
        false);
    if (disclaimerAccepted) {
      checkRegistrationState();
    } else {
      showDisclaimer(true);
    }
  }

  /**
   * Hides the back button and the spinner and shows the server's status and message on the
   * checking screen.
   */
  public void showServerMessage(final Integer status, final String message) {
    backButton.setVisibility(View.GONE);
    UiState state = UiState.CHECKING;
    ((NoUserRegistrationActivity) this).showProgress(false);
    titleText.setText(R.string.registration_checking);
    replaceFragment(RegistrationCheckingFragment.create(message, status),
        R.id.content_frame_registration, RegistrationCheckingFragment.CHECKING_TAG);
  }

  /**
   * Called on resume once the disclaimer is accepted and from onDone; decides which registration
   * fragment to show.
   */
  public abstract void checkRegistrationState();
}
