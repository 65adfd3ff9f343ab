/*
 * Builds the navigation drawer, shows the screen chosen in it inside the content frame, and
 * launches the camera activity for a product scan. onCreate inflates the layout, fills the drawer
 * list with section headers and icon entries, and sends each tap through showFragment before
 * closing the drawer. showFragment turns an entry id into a new fragment and passes it to
 * replaceFragment, tagged with the id as text. startScan picks the manual or automatic camera
 * activity and passes the product id and flash choice as extras.
 */
package com.prinolin.scrypto.controller;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.fragments.AboutFragment;
import app.fragments.ContactFragment;
import app.fragments.HelpFragment;
import app.fragments.ProductsFragment;
import app.fragments.RequestMaterialFragment;
import app.fragments.SettingsFragment;
import app.fragments.UsageFragment;
import app.menu.IconMenuItem;
import app.menu.MenuAdapter;
import app.menu.MenuItem;
import app.menu.SectionMenuItem;
import app.model.ContactType;
import app.model.Product;
import app.scan.core.CameraActivityBase;
import app.scanner.core.activity.BaseActivity;

import scryptoTRACE.codepub.R;

/**
 * The main menu: a drawer of sections and entries, each entry showing its screen in the content
 * frame. Screen 100, the synced products, is shown first; a scan of a product starts from there.
 */
public class MainMenuActivity extends BaseActivity {
    /**
     * These ids are both the item ids given to the drawer entries and the cases of showFragment.
     * Section headers are created with id 0, which matches no case.
     */
    public static final int PRODUCTS = 100;
    public static final int HELP = 101;
    public static final int USAGE = 102;
    public static final int REQUEST_MATERIAL = 103;
    public static final int CONTACT = 104;
    public static final int ABOUT = 105;
    public static final int SETTINGS = 106;

    /**
     * Both views are looked up in onCreate and stay null until then.
     */
    public DrawerLayout drawerLayout;
    public ListView drawerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);
        drawerLayout = findViewById(R.id.main_menu_drawer);
        drawerList = findViewById(R.id.left_drawer);

        // The array order is the order handed to the adapter. Each header with id 0 groups the
        // icon entries that follow it, up to the next header.
        MenuItem[] items = {
                SectionMenuItem.create(0, getString(R.string.menu_section_scan)),
                IconMenuItem.create(PRODUCTS, getString(R.string.menu_products), android.R.drawable.ic_menu_camera),
                SectionMenuItem.create(0, getString(R.string.menu_section_info)),
                IconMenuItem.create(HELP, getString(R.string.menu_help), android.R.drawable.ic_menu_help),
                IconMenuItem.create(USAGE, getString(R.string.menu_usage), android.R.drawable.ic_menu_agenda),
                IconMenuItem.create(ABOUT, getString(R.string.menu_about), android.R.drawable.ic_menu_info_details),
                SectionMenuItem.create(0, getString(R.string.menu_section_service)),
                IconMenuItem.create(REQUEST_MATERIAL, getString(R.string.menu_request_material), android.R.drawable.ic_menu_edit),
                IconMenuItem.create(CONTACT, getString(R.string.menu_contact), android.R.drawable.ic_menu_send),
                IconMenuItem.create(SETTINGS, getString(R.string.menu_settings), android.R.drawable.ic_menu_preferences)};
        drawerList.setAdapter(new MenuAdapter(this, R.layout.drawer_layout, items));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's item id picks the screen. The drawer is closed afterwards so
                // the new screen is not hidden behind it.
                showFragment(((MenuItem) parent.getItemAtPosition(position)).getItemId());
                drawerLayout.closeDrawer(drawerList);
            }
        });

        // The products screen is shown only on a first start. When there is saved state, nothing
        // is shown from here.
        if (savedInstanceState == null) {
            showFragment(PRODUCTS);
        }
    }

    /**
     * Shows the screen of the menu entry id in the content frame; an unknown id shows the products.
     */
    public void showFragment(int id) {
        // The default branch covers PRODUCTS and any id without a case, so any id still yields a
        // fragment.
        Fragment fragment;
        switch (id) {
            case HELP:
                fragment = new HelpFragment();
                break;
            case USAGE:
                fragment = new UsageFragment();
                break;
            case REQUEST_MATERIAL:
                fragment = new RequestMaterialFragment();
                break;
            case CONTACT:
                fragment = new ContactFragment();
                // Only the contact screen gets arguments: the ContactType.CONTACT enum value under
                // the key "CONTACT_FRAGMENT_ENUM".
                Bundle args = new Bundle();
                args.putSerializable("CONTACT_FRAGMENT_ENUM", ContactType.CONTACT);
                fragment.setArguments(args);
                break;
            case ABOUT:
                fragment = new AboutFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            default:
                fragment = new ProductsFragment();
                break;
        }
        // The fragment's tag is the id as a string. For example, CONTACT is tagged "104".
        replaceFragment(fragment, R.id.content_frame, String.valueOf(id));
    }

    /**
     * Starts the scan of a synced product: the automatic capture, or the manual one; the flash is
     * asked for only where the product has it.
     */
    public void startScan(Product product, boolean flash, boolean manual) {
        // manual true selects Camera1ManualPictureTakingActivity; false selects the automatic one.
        Intent intent = new Intent(this, manual ? Camera1ManualPictureTakingActivity.class
                : Camera1AutomaticPictureTakingActivity.class);
        intent.putExtra(CameraActivityBase.EXTRA_PRODUCT_ID, product.id);
        // Flash is requested only when both hold. For example, flash true with flashAvailable
        // false passes false.
        intent.putExtra("FLASH_STATE", flash && product.flashAvailable);
        startActivity(intent);
    }
}
