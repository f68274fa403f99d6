/*
 * Posts either the handed "address" or the "latitude"/"longitude" pair to
 * /locations/getNearbyLocations and fills the list with one row per store in the answer. On a tap
 * it saves that store's id, name, phone and zip code in the default shared preferences, then opens
 * EABaseMain. The stores array and the list rows share indices, which is how a tapped position
 * finds its store.
 */
package com.solberen.android.easyapp.base.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solberen.android.easyapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the stores near the "address" it is handed, or near its "latitude"/"longitude"; the store
 * chosen becomes the home store and the app's main screen opens.
 */
public class EABinnysLocation2Activity extends EABinnysSignUpStepActivity {
    /**
     * Null until the first answer arrives. It then holds the answer's stores, or an empty array
     * when the answer was missing or malformed.
     */
    private JSONArray stores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binnys_location_list);
        if (!readVirtualAppBundle(savedInstanceState)) {
            return;
        }
        ((ListView) findViewById(R.id.binnys_store_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setHomeStore(position);
            }
        });
        try {
            JSONObject body = new JSONObject();
            String address = getIntent().getStringExtra("address");
            // An address wins over coordinates; with neither, both coordinates default to 0.
            if (address != null) {
                body.put("address", address);
            } else {
                // Coordinates are sent as strings, so put never sees a non-finite number. With
                // string values and literal keys, the JSONException below is not reached.
                body.put("lat", String.valueOf(getIntent().getDoubleExtra("latitude", 0)));
                body.put("lon", String.valueOf(getIntent().getDoubleExtra("longitude", 0)));
            }
            postToStoreServer("/locations/getNearbyLocations", body, "Loading stores...");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onStoreServerResponse(String path, JSONObject response) {
        ArrayList<String> rows = new ArrayList<>();
        try {
            // A null response means the call failed or its text was not JSON.
            stores = response == null ? new JSONArray() : response.getJSONArray("stores");
            for (int i = 0; i < stores.length(); i++) {
                JSONObject address = stores.getJSONObject(i).getJSONObject("address");
                // Each row is the store name, a newline, then "street1, city".
                rows.add(address.getString("name") + "\n" + address.getString("street1") + ", " + address.getString("city"));
            }
        } catch (JSONException e) {
            stores = new JSONArray();
            // One malformed store empties the whole list instead of showing part of it, which
            // keeps rows and stores the same length.
            rows.clear();
        }
        findViewById(R.id.binnys_no_stores).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        ((ListView) findViewById(R.id.binnys_store_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void setHomeStore(int position) {
        try {
            JSONObject store = stores.getJSONObject(position);
            JSONObject address = store.getJSONObject("address");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The id arrives as a string and is stored as an int after trimming.
            editor.putInt("binnysHomeStoreId", Integer.parseInt(store.getString("id").trim()));
            editor.putString("binnysHomeStoreName", address.getString("name").trim());
            editor.putString("binnysHomeStorePhone", address.getString("phoneNumber").trim());
            editor.putString("binnysHomeStoreZip", address.getString("postalCode").trim());
            editor.apply();
            goOn(EABaseMain.class, new Bundle());
        } catch (JSONException e) {
            // A store missing any of these fields shows the no-stores message and keeps this
            // screen open.
            findViewById(R.id.binnys_no_stores).setVisibility(View.VISIBLE);
        }
    }
}
