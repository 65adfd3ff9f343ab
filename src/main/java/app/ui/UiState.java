package app.ui;

/**
 * The screens of the registration flow: server advertisement, registration form, registration check.
 */
public enum UiState {
    ADVERTISEMENT, REGISTER, CHECKING
}
