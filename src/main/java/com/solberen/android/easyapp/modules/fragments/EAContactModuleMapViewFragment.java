/*
 * Shows the location list passed as the parcelable array "data", one row per location with its
 * name and coordinates. The list is read in onCreate and the rows are built from it in
 * onCreateView, so a tapped position indexes the same list. A tap opens a geo: URI so a maps app
 * can show a pin labelled with the location's name. dataReceived is empty because everything comes
 * from the arguments.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EAContactItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a module's locations ("data"): each location with its coordinates; a tap shows it
 * in the maps app.
 */
public class EAContactModuleMapViewFragment extends EAUIFragment implements AdapterView.OnItemClickListener {
    /**
     * Starts empty and is replaced by the argument list in onCreate.
     */
    private List<EAContactItem> mLocations = new ArrayList<>();

    public EAContactModuleMapViewFragment() {
        mDataOverride = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments holding a "data" list; onCreateView builds the rows from it.
        mLocations = getArguments().getParcelableArrayList("data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ea_list, container, false);
        List<String> rows = new ArrayList<>();
        for (EAContactItem location : mLocations) {
            rows.add(location.getObjectName() + " (" + location.getLatitude() + ", " + location.getLongitude() + ")");
        }
        ListView listView = (ListView) view.findViewById(R.id.ea_list_view);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.ea_list_row, R.id.ea_row_text, rows));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EAContactItem location = mLocations.get(position);
        String point = location.getLatitude() + "," + location.getLongitude();
        // For a location named Main St at 41.88, -87.63, the URI is
        // geo:41.88,-87.63?q=41.88,-87.63(Main%20St). The q form labels a pin at the point, and
        // Uri.encode keeps spaces in the name from breaking the URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(location.getObjectName()) + ")")));
    }

    @Override
    public void dataReceived(EAWidget widget) {
    }
}
