/*
 * Shows a module's items in one ListView. Data arrives through dataReceived, which takes the
 * widget's children into mListData; loadData then hides the progress indicator and tells the
 * shared RowAdapter to redraw. The list survives recreation through the saved instance state.
 * RowAdapter asks the overridable getRowText, getRowDetailText, getHeaderText and getRowImage for
 * each row. A tap copies the fragment's arguments and adds the item and its path. It then opens
 * the module's own WebViewFragment class when one exists, or else EAChildWebViewFragment fed with
 * this list's toHTML.
 */
package com.solberen.android.easyapp.base.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.managers.RoundedImageView;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;

import java.util.ArrayList;

/**
 * A module shown as one list of its items. A tap opens the item's detail page: the module's
 * (module class name)WebViewFragment, or, where the module has none, a page of the list's own
 * toHTML.
 */
public abstract class EASingleSectionListViewFragment extends EAUIFragment implements AdapterView.OnItemClickListener {
    /**
     * The package searched for a module's detail page class.
     */
    private static final String FRAGMENTS_PACKAGE = "com.solberen.android.easyapp.modules.fragments.";
    private static final String PARCEL_LIST_DATA = "mListData";

    /**
     * Null until data arrives or is restored; until then the adapter shows no rows.
     */
    protected ArrayList<? extends EAObject> mListData;
    protected boolean mDisallowDeeplink = false;
    /**
     * One adapter serves the fragment's whole life and reads mListData on every call, so replacing
     * the list only needs notifyDataSetChanged.
     */
    private final RowAdapter mAdapter = new RowAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no list is already held, so data set before onCreate is not
        // overwritten.
        if (savedInstanceState != null && mListData == null) {
            mListData = savedInstanceState.getParcelableArrayList(PARCEL_LIST_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ea_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.ea_list_view);
        String background = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EATableCellBackgroundColor");
        // Without the setting, the layout's own background stays.
        if (background != null) {
            view.setBackgroundColor(EAVirtualApp.getColorFromAppSetting(background));
        }
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mListData != null) {
            outState.putParcelableArrayList(PARCEL_LIST_DATA, mListData);
        }
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // The widget's children replace the list wholesale.
        mListData = widget.getChildren();
        loadData();
    }

    /**
     * Shows mListData.
     */
    public void loadData() {
        hideProgressIndicator();
        markDataLoaded();
        mAdapter.notifyDataSetChanged();
    }

    public abstract String toHTML(EAObject item);

    /**
     * The items the list shows.
     */
    public ArrayList<? extends EAObject> getCurrentTraitTree() {
        return mListData;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EAObject item = mListData.get(position);
        // A copy, so adding the leaf's keys leaves this fragment's own arguments unchanged while
        // the page still inherits them.
        Bundle leafBundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        leafBundle.putParcelable(EAChildWebViewFragment.PARCEL_LEAF_OBJECT, item);
        // The path grows by one level: a path "root" and an item named "A" give "root/A".
        leafBundle.putString("fragmentPath", mFragmentPath + "/" + item.getObjectName());
        String leafClassName = getLeafClassName(item);
        // Only the fallback page needs the list's HTML; a module page builds its own.
        if (leafClassName.equals(EAChildWebViewFragment.class.getName())) {
            leafBundle.putString(EAChildWebViewFragment.PARCEL_LEAF_HTML, toHTML(item));
        }
        mParentActivity.loadFragment(this, leafClassName, null, leafBundle, 0, 0, true);
    }

    protected String getLeafClassName(EAObject object) {
        // For mModuleClassName "Deals" this gives ...modules.fragments.DealsWebViewFragment.
        // Class.forName is used only to test that such a class exists.
        String leafClassName = FRAGMENTS_PACKAGE + mModuleClassName + "WebViewFragment";
        try {
            Class.forName(leafClassName);
            return leafClassName;
        } catch (ClassNotFoundException e) {
            return EAChildWebViewFragment.class.getName();
        }
    }

    public String getRowText(EAObject item) {
        return item.getObjectName();
    }

    public String getRowDetailText(EAObject item) {
        return null;
    }

    /**
     * The header of the row's section; null for a list of one section.
     */
    public String getHeaderText(EAObject item) {
        return null;
    }

    /**
     * Shows the item's thumbnail in the row, or no image when it has none.
     */
    public void getRowImage(EAObject item, ImageView cellImage, RoundedImageView.RowPosition position) {
        String url = item.getImageThumbnailURL();
        if (url != null && url.length() > 0) {
            mParentActivity.getNetworkingManager().requestDataAsImage(getActivity(), url, cellImage, true, position);
        } else {
            // getView makes the image visible again before this runs for the next item in a
            // recycled row.
            cellImage.setVisibility(View.GONE);
        }
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mListData == null ? 0 : mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Rows are recycled, so every view below is reset, including the image visibility and
            // drawable left by an earlier item.
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.ea_list_row, parent, false);
            }
            EAObject item = mListData.get(position);
            EAVirtualApp app = mParentActivity.getCurrentVirtualApp();
            String textColor = app.getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EAViewControllerBodyTextColor");
            TextView text = (TextView) row.findViewById(R.id.ea_row_text);
            TextView detail = (TextView) row.findViewById(R.id.ea_row_detail);
            text.setText(getRowText(item));
            String detailText = getRowDetailText(item);
            detail.setText(detailText);
            detail.setVisibility(detailText == null || detailText.length() == 0 ? View.GONE : View.VISIBLE);
            if (textColor != null) {
                text.setTextColor(EAVirtualApp.getColorFromAppSetting(textColor));
                detail.setTextColor(EAVirtualApp.getColorFromAppSetting(textColor));
            }
            String header = getHeaderText(item);
            TextView headerView = (TextView) row.findViewById(R.id.ea_row_header);
            headerView.setText(header);
            // A header shows unless it is null or equals the previous row's: headers A, A, B show
            // on rows 0 and 2 only.
            headerView.setVisibility(header == null || (position > 0 && header.equals(getHeaderText(mListData.get(position - 1)))) ? View.GONE : View.VISIBLE);
            ImageView image = (ImageView) row.findViewById(R.id.ea_row_image);
            image.setVisibility(View.VISIBLE);
            image.setImageDrawable(null);
            // Rounded corners follow the row's place: a single row is SINGLE, and of three rows, 0
            // is TOP, 1 is MIDDLE and 2 is BOTTOM.
            RoundedImageView.RowPosition rowPosition = getCount() == 1 ? RoundedImageView.RowPosition.SINGLE
                    : position == 0 ? RoundedImageView.RowPosition.TOP
                    : position == getCount() - 1 ? RoundedImageView.RowPosition.BOTTOM
                    : RoundedImageView.RowPosition.MIDDLE;
            getRowImage(item, image, rowPosition);
            return row;
        }
    }
}
