package com.solberen.android.easyapp.base.fragments;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A list module whose rows are grouped into sections: a row opens a new section, under its
 * header, where its header text differs from the row's above.
 */
public abstract class EAMultiSectionListViewFragment extends EASingleSectionListViewFragment {

    @Override
    public abstract String getHeaderText(EAObject item);
}
