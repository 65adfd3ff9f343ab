package app.model;

import scryptoTRACE.codepub.R;

/**
 * The kind of message a contact screen sends: the form's request type and its comment title.
 */
public enum ContactType {
    CONTACT("contact", R.string.contact_comment_title);

    public final String requestType;
    public final int titleResId;

    ContactType(String requestType, int titleResId) {
        this.requestType = requestType;
        this.titleResId = titleResId;
    }
}
