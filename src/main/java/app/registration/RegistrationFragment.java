package app.registration;

/**
 * Gives the shared registration fragment its own TAG, taken from this class's simple name.
 */
public class RegistrationFragment extends app.fragments.RegistrationFragment {
  public static final String TAG = RegistrationFragment.class.getSimpleName();
}
