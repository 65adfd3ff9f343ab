/*
 * Tests MainMenuActivity under Robolectric by building a fresh menu through open and reading its
 * screens. show switches the content frame and flushes fragment transactions so the new fragment
 * can be read at once, and text pulls a TextView's string out of a fragment. The tests cover
 * drawer navigation, product taps that start scans with their extras, and the help, about, usage
 * and settings screens, loading an inline configuration or writing preferences and database rows
 * first. The static connection flags are reset before each test and the database is closed after
 * it.
 */
package com.prinolin.scrypto.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.SugarContext;
import com.prinolin.scrypto.configuration.ConfigurationManagerBase;
import com.prinolin.scrypto.dao.DBInterface;
import com.prinolin.scrypto.dao.SugarORMDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.fragments.AboutFragment;
import app.fragments.ContactFragment;
import app.fragments.HelpFragment;
import app.fragments.ProductsFragment;
import app.fragments.RequestMaterialFragment;
import app.fragments.SettingsFragment;
import app.fragments.UsageFragment;
import app.model.Product;
import app.model.StatResult;
import app.model.UploadItem;
import app.util.DateFormatter;

import scryptoTRACE.codepub.R;

/**
 * The main menu: the drawer opens every screen, the products start the scans, and the screens
 * (help, about, usage, settings) show what they are for.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * The address is escaped HTML with bold tags, shown without them; the help lists two pictures,
     * so its slideshow counts to 2.
     */
    private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration version=\"4\">"
            + "<about title=\"scryptoTRACE\"><address>&lt;b&gt;Prinolin&lt;/b&gt; Street 1</address></about>"
            + "<help><picture name=\"help_1\"/><picture name=\"help_2\"/></help></configuration>";

    @Before
    public void setUp() {
        // the menu's status line follows these app-wide flags, which an earlier login test may have left set
        ConfigurationManagerBase.setIsConnected(false);
        ConfigurationManagerBase.setExpired(false);
    }

    @After
    public void tearDown() {
        SugarContext.terminate();
    }

    private MainMenuActivity open() {
        // setup() runs the menu through create, start and resume, so its home fragment is already
        // added.
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    /**
     * With id 0 nothing is switched and the fragment already in the content frame is returned;
     * executePendingTransactions is needed because fragment commits run later.
     */
    private static Fragment show(MainMenuActivity menu, int id) {
        if (id != 0) {
            menu.showFragment(id);
        }
        menu.getFragmentManager().executePendingTransactions();
        return menu.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void drawerListsTheSectionsAndOpensEachScreen() {
        MainMenuActivity menu = open();
        assertTrue(show(menu, 0) instanceof ProductsFragment);

        ListView drawer = menu.drawerList;
        List<Class<?>> screens = Arrays.<Class<?>>asList(ProductsFragment.class, HelpFragment.class, UsageFragment.class,
                AboutFragment.class, RequestMaterialFragment.class, ContactFragment.class, SettingsFragment.class);
        int opened = 0;
        // Positions whose adapter entry is disabled open nothing and are skipped; the rest must
        // open the listed screens in this order.
        for (int position = 0; position < drawer.getCount(); position++) {
            if (!drawer.getAdapter().isEnabled(position)) {
                continue;
            }
            drawer.getOnItemClickListener().onItemClick(drawer, null, position, position);
            assertEquals(screens.get(opened++), show(menu, 0).getClass());
        }
        // 10 drawer entries, of which 7 open a screen.
        assertEquals(7, opened);
        assertEquals(10, drawer.getCount());
    }

    @Test
    public void productTapStartsTheAutomaticOrManualScan() {
        // The same Product object is inserted twice, changing id and flash in between, so the list
        // shows two rows named Demo label.
        Product product = new Product();
        product.id = 7;
        product.name = "Demo label";
        product.flashAvailable = true;
        SugarORMDB db = new SugarORMDB(RuntimeEnvironment.getApplication());
        db.insertProduct(product, null, null);
        product.id = 8;
        product.flashAvailable = false;
        db.insertProduct(product, null, null);
        MainMenuActivity menu = open();
        ProductsFragment home = (ProductsFragment) show(menu, 0);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.main_menu_status).getVisibility());
        ListView list = home.getView().findViewById(R.id.product_list);
        assertEquals("Demo label", list.getAdapter().getItem(0));

        // The flash box is passed on only for a product with flash: product 7 gets true, product 8
        // false even with the box checked.
        home.flashBox.setChecked(true);
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        Intent scan = shadowOf(menu).getNextStartedActivity();
        assertEquals(Camera1AutomaticPictureTakingActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(7, scan.getIntExtra("PRODUCT_ID", 0));
        assertTrue(scan.getBooleanExtra("FLASH_STATE", false));
        list.getOnItemClickListener().onItemClick(list, null, 1, 1);
        assertFalse(shadowOf(menu).getNextStartedActivity().getBooleanExtra("FLASH_STATE", true));

        // The manual box switches the tap to the manual screen.
        home.manualBox.setChecked(true);
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        assertEquals(Camera1ManualPictureTakingActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsTheConfiguredPicturesAsASlideshow() {
        MainMenuActivity menu = open();
        // The configuration is loaded after the menu opens, and the help screen reads it when
        // shown.
        assertTrue(menu.configManager.loadConfigFile(CONFIG.getBytes(UTF_8), menu));
        HelpFragment help = (HelpFragment) show(menu, MainMenuActivity.HELP);
        TextView indicator = (TextView) help.mDemoSlider.getChildAt(1);
        assertEquals("1 / 2", indicator.getText().toString());
        // Five seconds of main-looper time advances the slideshow from the first picture to the
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("2 / 2", indicator.getText().toString());
    }

    @Test
    public void aboutShowsTitleWithVersionLegalTextAndHtmlAddress() {
        MainMenuActivity menu = open();
        menu.configManager.loadConfigFile(CONFIG.getBytes(UTF_8), menu);
        Fragment about = show(menu, MainMenuActivity.ABOUT);
        // The title comes from the configuration, followed by the app's version.
        assertEquals("scryptoTRACE v1.0.0", text(about, R.id.app_text));
        assertTrue(text(about, R.id.legal_text).startsWith("Legal notice"));
        // The HTML is rendered, so only the plain text is left.
        assertEquals("Prinolin Street 1", text(about, R.id.about_info_text));
    }

    @Test
    public void usageShowsProfileDatesAndCountAndResetEmptiesTheHistory() {
        MainMenuActivity menu = open();
        Date date = new Date(1765875600000L);
        menu.configManager.saveUsername("a@b.example");
        menu.configManager.saveSynchroDate("synchro_date", date);
        menu.configManager.saveConnectionDate(date);
        for (int i = 0; i < 2; i++) {
            UploadItem item = new UploadItem();
            item.result = new StatResult(7, 3, "dev-1", "C" + i, "ok", date, null);
            // the history is what has been sent; unsent results stay for the upload
            menu.database.updateResult((int) menu.database.insertStatResult(item), DBInterface.COMPLETED_SENDING_RESULTS_STATE);
        }

        Fragment usage = show(menu, MainMenuActivity.USAGE);
        assertEquals("a@b.example", text(usage, R.id.usage_profile));
        assertEquals(DateFormatter.format(date), text(usage, R.id.usage_last_sync));
        assertEquals(DateFormatter.format(date), text(usage, R.id.usage_last_connection));
        assertEquals("2", text(usage, R.id.usage_number_scan));

        // Reset asks for confirmation; the positive button clears the results, and idling the main
        // looper lets the screen show the new count of 0.
        usage.getView().findViewById(R.id.usage_reset_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", text(usage, R.id.usage_number_scan));
        assertEquals(0, menu.database.getNumberOfResults());
    }

    @Test
    public void settingsZoneChangeResetsTheServerUrlsAndSizesAreLargestFirst() {
        MainMenuActivity menu = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu);
        // Zones and URLs are paired by position: Europe uses port 1 and Asia port 2.
        prefs.edit().putString("server_zones", "Europe,Asia")
                .putString("server_urls", "http://127.0.0.1:1/,http://127.0.0.1:2/").commit();
        SettingsFragment settings = (SettingsFragment) show(menu, MainMenuActivity.SETTINGS);

        ListPreference zone = (ListPreference) settings.findPreference("server_zone");
        assertEquals(Arrays.asList("Europe", "Asia"), Arrays.asList(zone.getEntryValues()));
        // to Asia and back: each choice resets the URLs to its zone
        for (String[] choice : new String[][]{{"Asia", "2"}, {"Europe", "1"}}) {
            // The listener accepts the choice and stores the zone, then rewrites all eight service
            // URLs from the zone's base URL.
            assertTrue(zone.getOnPreferenceChangeListener().onPreferenceChange(zone, choice[0]));
            assertEquals(choice[0], prefs.getString("server_zone", null));
            for (String key : new String[]{"config_url", "upload_url", "status_url", "profile_url", "registration_url",
                    "request_url", "ack_url", "authentication_url"}) {
                assertTrue(key, prefs.getString(key, "").startsWith("http://127.0.0.1:" + choice[1] + "/"));
            }
        }

        // Sizes must be listed largest area first; equal areas may sit next to each other.
        CharSequence[] sizes = ((ListPreference) settings.findPreference("picture_size")).getEntries();
        assertTrue(sizes.length > 1);
        for (int i = 1; i < sizes.length; i++) {
            assertFalse(area(sizes[i]) > area(sizes[i - 1]));
        }
    }

    /**
     * Parses a WxH entry and multiplies the sides, so 1920x1080 gives 2073600.
     */
    private static int area(CharSequence size) {
        String[] sides = size.toString().split("x");
        return Integer.parseInt(sides[0]) * Integer.parseInt(sides[1]);
    }
}
