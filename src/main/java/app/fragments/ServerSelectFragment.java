/*
 * Binds serverZones to a spinner and saves, through ServerSettings, the url and zone at each
 * chosen position. Subclasses must fill serverZones, serverUrls and serverSpinner before calling
 * setupServerSpinner. They must also keep the two lists index-aligned, because a single position
 * reads both.
 */
package app.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import app.util.ServerListHelper;
import app.util.ServerSettings;
import okhttp3.RequestBody;

public abstract class ServerSelectFragment extends BaseRegistrationFragment  {


    public static final String TAG = ServerSelectFragment.class.getSimpleName();
    public Spinner                   serverSpinner;

    public ArrayList<String>         serverUrls;
    public ArrayList<String>         serverZones;
    public ArrayAdapter<String>      serverAdapter;

    public abstract RequestBody buildRequestParams();

    public void setupServerSpinner()
    {
        // initialize adapter with loaded urls

        this.serverAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, this.serverZones);
        this.serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.serverSpinner.setAdapter(this.serverAdapter);
        // Starts on the zone named by ServerListHelper.selectedZone, found by equality in
        // serverZones.
        this.serverSpinner.setSelection(
                this.serverAdapter.getPosition(ServerListHelper.selectedZone));
        this.serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The same position indexes both lists, so they must stay equal in length and
                // order. A urls list shorter than the zones list would throw
                // IndexOutOfBoundsException here.
                String _url  = serverUrls.get(position);
                String _zone = serverZones.get(position);
                ServerSettings.save(_url, _zone, getActivity());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

                // ignore the event
            }

        });

    }
}
