package com.prinolin.scrypto.controller.registration;

import android.os.Bundle;
import android.view.View;

import app.registration.NoUserRegistrationActivity;

/**
 * The registration screen the login opens when there is no validated account.
 */
public class FlavoredRegistrationActivity extends NoUserRegistrationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Shows or hides the back button; the window itself stays visible.
     */
    @Override
    public void setVisible(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
