package com.prinolin.scrypto.controller.login;

import app.login.LoginFlowActivity;

/**
 * Adds nothing to LoginFlowActivity beyond its own TAG12 tag.
 */
public class LoginActivity extends LoginFlowActivity {
    public static final String TAG12 = LoginActivity.class.getSimpleName();

}
