package app.fragments;

/**
 * Tags of the registration fragments that have no TAG of their own.
 */
public final class FragmentTags {

    /**
     * The tag of MultiServerRegistrationFragment
     */
    public static final String MULTI_SERVER_TAG = "MULTI_SERVER_TAG";
}
