/*
 * Builds the product list each time the view is created: initialize() first sets up the database
 * access the list reads, then each stored product is shown by name. A tap looks the product up by
 * row position in a final copy of the products, so names and products must stay in the same order.
 * The two checkboxes are read at tap time, not when the view is built.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;
import com.prinolin.scrypto.controller.MainMenuActivity;

import java.util.ArrayList;
import java.util.List;

import app.model.Product;

import scryptoTRACE.codepub.R;

/**
 * The first screen of the menu: the synced products. A tap starts the scan of the product, with
 * the flash and capture choices above the list; offline or after an expired sync a line says so.
 */
public class ProductsFragment extends DbFragment {
    public CheckBox flashBox;
    public CheckBox manualBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before dbInterface is used below, because it is what creates the SugarORMDB
        // from the activity's context.
        initialize();
        rootView = inflater.inflate(R.layout.products, container, false);
        flashBox = rootView.findViewById(R.id.main_menu_flash);
        manualBox = rootView.findViewById(R.id.main_menu_manual);

        TextView status = rootView.findViewById(R.id.main_menu_status);
        // Expired wins over offline; when neither holds, the status line keeps the visibility it
        // has in the layout.
        if (ConfigurationManagerBase.isExpired()) {
            status.setText(R.string.menu_expired);
            status.setVisibility(View.VISIBLE);
        } else if (!ConfigurationManagerBase.isConnected()) {
            status.setText(R.string.menu_offline);
            status.setVisibility(View.VISIBLE);
        }

        // Copied into a list because the tapped row's position indexes into it; an empty map
        // leaves only the empty view showing.
        final List<Product> products = new ArrayList<Product>(dbInterface.getProducts().values());
        List<String> names = new ArrayList<String>();
        for (Product product : products) {
            names.add(product.name);
        }
        ListView list = rootView.findViewById(R.id.product_list);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setEmptyView(rootView.findViewById(R.id.product_list_empty));
        // The host activity must be a MainMenuActivity, or the cast in the tap handler fails.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainMenuActivity) getActivity()).startScan(products.get(position), flashBox.isChecked(), manualBox.isChecked());
            }
        });
        return rootView;
    }
}
