/*
 * Collects a postal request form: name, phone, address, zip, city, country and language, prefilled
 * from settings, with the email locked to the username for registered users. On save it validates
 * email and phone and writes each filled field, plus the chosen country and language, back to
 * settings. It then disables the save button behind a progress dialog and posts a request_mat form
 * through RequestDispatcher. onContactResult closes the dialog, reports success only for status
 * 200 and re-enables the button.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import app.executor.RequestDispatcher;
import app.net.task.NetworkRequestRunnable;
import app.net.task.StatusHolder;
import app.util.LocaleHelper;
import app.util.NetworkChecker;
import common.form.TextBuilder;
import okhttp3.FormBody;

import scryptoTRACE.codepub.R;

public class RequestMaterialFragment extends ContactDialogFragment {

  public EditText emailField;
  public EditText nameField;
  public EditText phoneField;
  public EditText addressField;
  public EditText zipField;
  public EditText cityField;
  public Button saveButton;

  public Spinner languageSpinner;
  public Spinner countrySpinner;

  public RequestMaterialFragment() {

  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initSettings();

    rootView = inflater.inflate(R.layout.requestmaterial, container, false);

    languageSpinner = (Spinner) rootView.findViewById(R.id.requestMaterialSpinnerLanguage);
    // Both spinner listeners only reselect the position just chosen; the selections are read
    // directly from the spinners when saving.
    languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        languageSpinner.setSelection(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    countrySpinner = (Spinner) rootView.findViewById(R.id.requestMaterialSpinnerCountry);
    // The country spinner lists LocaleHelper's country names; its first entry is treated as no
    // choice when saving.
    ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, LocaleHelper.getCountryNames(getActivity()));
    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    countrySpinner.setAdapter(countryAdapter);

    countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        countrySpinner.setSelection(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    emailField = (EditText) rootView.findViewById(R.id.requestMaterialEmail);
    nameField = (EditText) rootView.findViewById(R.id.requestMaterialName);
    phoneField = (EditText) rootView.findViewById(R.id.requestMaterialPhone);
    addressField = (EditText) rootView.findViewById(R.id.requestMaterialAddress);
    zipField = (EditText) rootView.findViewById(R.id.requestMaterialZip);
    cityField = (EditText) rootView.findViewById(R.id.requestMaterialCity);
    saveButton = (Button) rootView.findViewById(R.id.buttonRequestMaterialSave);
    saveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        final String email = emailField.getText().toString();

        // Validation stops at the first failure: an empty or rejected email shows a short toast,
        // then a rejected phone shows a long one, and in either case nothing is saved or sent.
        if (!(!email.isEmpty() && NetworkChecker.isValidEmail(email)))  {
          Toast.makeText(getActivity(), R.string.registration_email_error, Toast.LENGTH_SHORT).show();
          return;
        }

        if (!isValidPhone(phoneField.getText().toString())) {
          Toast.makeText(getActivity(), R.string.format_phone_number_error, Toast.LENGTH_LONG).show();
          return;
        }

        if (isFieldFilled(nameField)) {
          settings.setUserLastName(nameField.getText().toString());
        }

        if (isFieldFilled(phoneField)) {
          settings.setUserPhoneNumber(phoneField.getText().toString());
        }

        if (isFieldFilled(addressField)) {
          settings.setUserAddress(addressField.getText().toString());
        }

        if (isFieldFilled(zipField)) {
          settings.setUserZipCode(zipField.getText().toString());
        }

        if (isFieldFilled(cityField)) {
          settings.setUserCity(cityField.getText().toString());
        }

        // Position 0 never overwrites the stored country, yet the form below still sends the code
        // for whatever item is selected, including position 0.
        if (countrySpinner.getSelectedItemPosition() > 0) {
          settings.setUserCountry(countrySpinner.getSelectedItem().toString());
        }

        // The language is always stored, whatever item is selected.
        settings.setUserLanguage(languageSpinner.getSelectedItem().toString());
        // The save button stays disabled until onContactResult, so repeated taps cannot post the
        // same request twice.
        saveButton.setEnabled(false);
        showProgressDialog();

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("type",
            NetworkChecker.encode("request_mat"));
        builder.add("country",
            NetworkChecker.encode(LocaleHelper.getCountryCode(countrySpinner.getSelectedItem().toString())));
        builder.add("language",
            NetworkChecker.encode(NetworkChecker.toLanguageCode(languageSpinner.getSelectedItem().toString())));
        TextBuilder.addField(emailField, builder, "email");
        TextBuilder.addField(nameField, builder, "name");
        TextBuilder.addField(phoneField, builder, "phone");
        TextBuilder.addField(cityField, builder, "town");
        // Zip goes straight to builder.add, so the field is sent even when empty.
        builder.add("zip", NetworkChecker.encode(zipField.getText().toString()));
        builder.add("latitude",  NetworkChecker.encode(ConfigurationManagerBase.getCurrentLatitude() + ""));
        builder.add("longitude", NetworkChecker.encode(ConfigurationManagerBase.getCurrentLongitude() + ""));
        TextBuilder.addField(addressField, builder, "address");
        builder.add("sw_version",
            NetworkChecker.encode(settings.getVersionName(getActivity().getApplicationContext())));

        final FormBody requestBody = builder.build();
        final String url = settings.getServerURLwithParameters(getActivity().getApplicationContext());

        // Credentials come from the inherited getBasicCredentials and travel with the body and URL
        // to NetworkRequestRunnable, which reports back through handler.
        final String auth = getBasicCredentials();

        RequestDispatcher.submit(new NetworkRequestRunnable(handler, requestBody, url, auth));
      }
    });

    emailField.setEnabled(true);
    String email = "";
    // A registered user's username fills and locks the email field; otherwise the field stays
    // empty and editable.
    if (!settings.hasNoUserRegistration()) {
      email = settings.getUsername();
      emailField.setEnabled(false);
    }

    emailField.setText(email);
    nameField.setText(settings.getUserLastName());
    phoneField.setText(settings.getUserPhoneNumber());
    addressField.setText(settings.getUserAddress());
    zipField.setText(settings.getUserZipCode());
    cityField.setText(settings.getUserCity());

    // Without a stored country or language the spinners keep their initial selection; otherwise
    // LocaleHelper maps the stored name to its index.
    String country = settings.getUserCountry();

    if(country != null) {
      int selectedCountry = LocaleHelper.getCountryIndex(getActivity(), country);
      countrySpinner.setSelection(selectedCountry);
    }

    String language = settings.getUserLanguage();

    if(language != null) {
      int selectedLanguage = LocaleHelper.getLanguageIndex(getResources(), language);
      languageSpinner.setSelection(selectedLanguage);
    }

    return rootView;
  }

  /**
   * Returns true for any non-empty text, including whitespace only: " " has length 1 and counts as
   * filled. The null test never fails, since toString does not return null.
   */
  public final boolean isFieldFilled(final EditText fieldToCheck) {
    if((fieldToCheck.getText().toString() != null) && (fieldToCheck.getText().toString().length() > 0)) {
      return true;
    }
    return false;
  }

  @Override
  public void onContactResult(final StatusHolder status) {
    // The dialog is dismissed only if it exists and is showing, so a result arriving after it has
    // closed does not fail.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    // A null status or any code other than 200 shows the failure dialog.
    if (status != null && status.statusCode == 200) {
        showContactSuccessDialog();
    } else {
        showContactFailureDialog();
    }

    // Re-enabled on every outcome so a failed request can be retried.
    saveButton.setEnabled(true);
  }

}
