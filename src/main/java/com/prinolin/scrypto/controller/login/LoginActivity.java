package com.prinolin.scrypto.controller.login;

import app.login.LoginFlowActivity;

/**
 * Adds nothing to LoginFlowActivity beyond its own TAG.
 */
public class LoginActivity extends LoginFlowActivity {
    public static final String TAG = LoginActivity.class.getSimpleName();

}
