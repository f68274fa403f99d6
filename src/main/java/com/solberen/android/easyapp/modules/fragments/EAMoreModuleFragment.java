/*
 * Lists extra modules passed as the serializable "extraBundles" list, one row per moduleTitle. A
 * tap finds the tab pager in the parent fragment's view and calls setFourthFragment on its adapter
 * with the chosen module's moduleClassName. This only works as a child of a fragment whose view
 * holds tablayout_viewpager with an EABaseFragment.TabLayoutPagerAdapter. dataReceived is empty
 * because the list comes only from the arguments.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABaseFragment;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.models.EAWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * The More tab: lists the modules past the fifth tab ("extraBundles"); a tap shows the chosen one
 * on the More tab's page.
 */
public class EAMoreModuleFragment extends EAUIFragment implements AdapterView.OnItemClickListener {
    /**
     * Stays empty unless the arguments carry extraBundles, and then the list shows no rows.
     */
    private List<Bundle> mExtraBundles = new ArrayList<>();

    public EAMoreModuleFragment() {
        mDataOverride = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty default is kept when there are no arguments or no extraBundles.
        if (getArguments() != null && getArguments().getSerializable("extraBundles") != null) {
            mExtraBundles = (List<Bundle>) getArguments().getSerializable("extraBundles");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ea_list, container, false);
        List<String> titles = new ArrayList<>();
        for (Bundle module : mExtraBundles) {
            titles.add(module.getString("moduleTitle"));
        }
        ListView listView = (ListView) view.findViewById(R.id.ea_list_view);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.ea_list_row, R.id.ea_row_text, titles));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows were built from mExtraBundles in order, so the position picks the tapped module.
        ViewPager pager = (ViewPager) getParentFragment().getView().findViewById(R.id.tablayout_viewpager);
        ((EABaseFragment.TabLayoutPagerAdapter) pager.getAdapter()).setFourthFragment(mExtraBundles.get(position).getString("moduleClassName"));
    }

    @Override
    public void dataReceived(EAWidget widget) {
    }
}
