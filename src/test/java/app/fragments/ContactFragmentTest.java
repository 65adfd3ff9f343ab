/*
 * Drives ContactDialogFragment inside a set-up MainMenuActivity, with preferences pointing at a
 * local server started for each test. It checks validation toasts, the answer dialog, the saved
 * profile and the form fields the server received. The answer arrives asynchronously, so
 * awaitAnswer polls: it idles the main looper and inspects the latest dialog until a shown
 * AlertDialog that is not the progress dialog appears. request() picks the form posted to the
 * request endpoint out of everything the server stored.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.orm.SugarContext;
import com.prinolin.scrypto.controller.MainMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import scryptoTRACE.codepub.R;
import app.TestServer;
import server.StandInServer;

/**
 * Contact and material request: invalid input is refused, a valid form is saved to the profile and
 * posted to the server, and the answer is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {

    private StandInServer server;
    private MainMenuActivity menu;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // The server URL, username and app number are written before the activity is built, so it
        // starts with them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.baseUrl()).putString("username", "a@b.example")
                .putString("app_number", "dev-1").commit();
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        SugarContext.terminate();
    }

    private ContactDialogFragment show(int id) {
        menu.showFragment(id);
        // Pending transactions are run so the fragment is attached and can be found in
        // content_frame.
        menu.getFragmentManager().executePendingTransactions();
        return (ContactDialogFragment) menu.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void type(ContactDialogFragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    /** Waits for the answer dialog that follows the progress dialog. */
    private static AlertDialog awaitAnswer() throws InterruptedException {
        // Gives up after 30 s and sleeps 25 ms between checks so background work can progress.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it must be excluded explicitly.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no answer dialog");
    }

    /** The fields of the contact / material request the server stored, or null (profile updates run too). */
    private static Map<String, String> request(StandInServer server) {
        // Returns the first form posted to "request", skipping other endpoints.
        for (StandInServer.Form form : server.forms()) {
            if (form.endpoint.equals("request")) {
                return form.fields;
            }
        }
        return null;
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void contactRefusesBadInputThenPostsAndReturnsToTheProducts() throws Exception {
        ContactDialogFragment contact = show(MainMenuActivity.CONTACT);
        type(contact, R.id.contactEmail, "not-an-email");
        contact.getView().findViewById(R.id.buttonContactSubmit).performClick();
        // An invalid email is refused with a toast before any other field is checked. The next
        // attempt shows the phone "+0123" is refused as well.
        assertEquals(menu.getString(R.string.registration_email_error), ShadowToast.getTextOfLatestToast());
        type(contact, R.id.contactEmail, "me@example.com");
        type(contact, R.id.contactPhone, "+0123");
        contact.getView().findViewById(R.id.buttonContactSubmit).performClick();
        assertEquals(menu.getString(R.string.format_phone_number_error), ShadowToast.getTextOfLatestToast());
        // Nothing has been posted after the two refusals.
        assertTrue(request(server) == null);

        type(contact, R.id.contactPhone, "+41791234567");
        type(contact, R.id.contactComment, "Hello");
        contact.getView().findViewById(R.id.buttonContactSubmit).performClick();
        AlertDialog answer = awaitAnswer();
        assertEquals(menu.getString(R.string.contact_title_ok), title(answer));
        Map<String, String> form = request(server);
        assertEquals("contact", form.get("type"));
        assertEquals("me@example.com", form.get("email"));
        assertEquals("Hello", form.get("comment"));
        // Submitting also saves the phone number to the profile.
        assertEquals("+41791234567", menu.configManager.getUserPhoneNumber());

        // Confirming the answer replaces the contact form with ProductsFragment.
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu.getFragmentManager().executePendingTransactions();
        assertTrue(menu.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ProductsFragment);
    }

    @Test
    public void materialRequestIsSavedAndPostedAndAServerErrorShowsTheFailure() throws Exception {
        // Only the next post to /request fails with 500, so the first save shows the failure and
        // the retry succeeds.
        server.failNext("/request", 500);
        ContactDialogFragment material = show(MainMenuActivity.REQUEST_MATERIAL);
        // Robolectric's spinner calls the listener from setSelection, which these listeners call:
        // a loop Android does not have.
        ((Spinner) material.getView().findViewById(R.id.requestMaterialSpinnerLanguage)).setOnItemSelectedListener(null);
        ((Spinner) material.getView().findViewById(R.id.requestMaterialSpinnerCountry)).setOnItemSelectedListener(null);
        type(material, R.id.requestMaterialEmail, "me@example.com");
        type(material, R.id.requestMaterialCity, "Bern");
        type(material, R.id.requestMaterialZip, "3000");
        material.getView().findViewById(R.id.buttonRequestMaterialSave).performClick();
        assertEquals(menu.getString(R.string.contact_title_ko), title(awaitAnswer()));
        // City and language are saved to the profile even though the post failed. The untouched
        // language spinner yields "English", which is sent as "en".
        assertEquals("Bern", menu.configManager.getUserCity());
        assertEquals("English", menu.configManager.getUserLanguage());
        // The save button is enabled again after the failure, which makes the retry possible.
        assertTrue(material.getView().findViewById(R.id.buttonRequestMaterialSave).isEnabled());

        // Clears the recorded dialogs so awaitAnswer cannot return the earlier failure dialog.
        ShadowAlertDialog.reset();
        material.getView().findViewById(R.id.buttonRequestMaterialSave).performClick();
        assertEquals(menu.getString(R.string.contact_title_ok), title(awaitAnswer()));
        Map<String, String> form = request(server);
        assertEquals("request_mat", form.get("type"));
        assertEquals("Bern", form.get("town"));
        assertEquals("3000", form.get("zip"));
        assertEquals("en", form.get("language"));
        assertNotNull(form.get("sw_version"));
    }
}
