/*
 * Shows a contact form prefilled from stored settings, whose title and request type come from a
 * ContactType argument. Submitting validates email and phone and stores a non-empty name and phone
 * back into settings. It then disables the button, shows a progress dialog and posts a form to the
 * server through RequestDispatcher with the inherited handler. The reply arrives in
 * onContactResult, which closes the dialog, shows a success or failure dialog and re-enables the
 * button.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import app.executor.RequestDispatcher;
import app.model.ContactType;
import app.net.task.NetworkRequestRunnable;
import app.net.task.StatusHolder;
import app.util.LocaleHelper;
import app.util.NetworkChecker;
import common.form.TextBuilder;
import okhttp3.FormBody;

import scryptoTRACE.codepub.R;

public class ContactFragment extends ContactDialogFragment {

    public EditText emailField;
    public EditText nameField;
    public EditText phoneField;
    public EditText commentField;
    public Button submitButton;
    public ContactType contactType;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a ContactType under this key; its titleResId labels the comment
        // section and its requestType is sent as the form's type field.
        contactType = (ContactType) getArguments().getSerializable("CONTACT_FRAGMENT_ENUM");
        initSettings();
        rootView = inflater.inflate(R.layout.contact, container, false);
        emailField = (EditText) rootView.findViewById(R.id.contactEmail);
        nameField = (EditText) rootView.findViewById(R.id.contactName);
        phoneField = (EditText) rootView.findViewById(R.id.contactPhone);
        commentField = (EditText) rootView.findViewById(R.id.contactComment);
        submitButton = (Button) rootView.findViewById(R.id.buttonContactSubmit);
        final TextView commentSectionTitle = (TextView) rootView.findViewById(R.id.contactCommentSectionTitle);
        commentSectionTitle.setText(getString(contactType.titleResId));
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String email = emailField.getText().toString();

                // Email is checked first and blocks submission when it is empty or rejected by
                // isValidEmail; the phone check only runs after it passes.
                if (!(!email.isEmpty() && NetworkChecker.isValidEmail(email)))  {
                    Toast.makeText(getActivity(), R.string.registration_email_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!isValidPhone(phoneField.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.format_phone_number_error, Toast.LENGTH_LONG).show();
                    return;
                }

                // toString never returns null, so only the length test matters; an empty name
                // leaves the stored value untouched.
                if (nameField.getText().toString() != null && nameField.getText().toString().length() > 0) {
                    settings.setUserLastName(nameField.getText().toString());
                }

                if (phoneField.getText().toString() != null && phoneField.getText().toString().length() > 0) {
                    settings.setUserPhoneNumber(phoneField.getText().toString());
                }

                // v is the submit button; it stays disabled until onContactResult re-enables it,
                // which keeps a second tap from sending a duplicate request.
                v.setEnabled(false);
                showProgressDialog();

                FormBody.Builder builder = new FormBody.Builder();

                // The stored country and language are mapped to codes before sending, and the
                // location is appended as string coordinates from ConfigurationManagerBase.
                String country = settings.getUserCountry();
                String language = settings.getUserLanguage();
                country = LocaleHelper.getCountryCode(country);
                language = NetworkChecker.toLanguageCode(language);

                builder.add("type", NetworkChecker.encode(contactType.requestType));
                builder.add("country", NetworkChecker.encode(country));
                builder.add("latitude",  NetworkChecker.encode(ConfigurationManagerBase.getCurrentLatitude() + ""));
                builder.add("longitude", NetworkChecker.encode(ConfigurationManagerBase.getCurrentLongitude() + ""));
                TextBuilder.addField(emailField, builder, "email");
                TextBuilder.addField(nameField, builder, "name");
                TextBuilder.addField(phoneField, builder, "phone");
                TextBuilder.addField(commentField, builder, "comment");
                builder.add("sw_version", NetworkChecker.encode(settings.getVersionName(getActivity().getApplicationContext())));

                final FormBody requestBody = builder.build();
                final String url = settings.getServerURLwithParameters(getActivity().getApplicationContext());
                final String auth = getBasicCredentials();

                RequestDispatcher.submit(new NetworkRequestRunnable(handler, requestBody, url, auth));
            }
        });

        emailField.setEnabled(true);
        String email = "";
        // For a registered user the stored username fills the email field and locks it; without
        // registration the field stays editable and empty.
        if (!settings.hasNoUserRegistration()) {
            email = settings.getUsername();
            emailField.setEnabled(false);
        }

        emailField.setText(email);
        nameField.setText(settings.getUserLastName());
        phoneField.setText(settings.getUserPhoneNumber());

        return rootView;
    }

    @Override
    public void onContactResult(final StatusHolder status) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only status code 200 counts as success; a null status or any other code shows the
        // failure dialog.
        if (status != null && status.statusCode == 200) {
            showContactSuccessDialog();
        } else {
            showContactFailureDialog();
        }

        // The button is re-enabled whatever the outcome, so the user can retry after a failure.
        submitButton.setEnabled(true);
    }
}
