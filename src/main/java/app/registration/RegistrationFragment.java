package app.registration;

/**
 * Gives the shared registration fragment its own tag, TAG5, taken from this class's simple name.
 */
public class RegistrationFragment extends app.fragments.RegistrationFragment {
  public static final String TAG5 = RegistrationFragment.class.getSimpleName();
}
