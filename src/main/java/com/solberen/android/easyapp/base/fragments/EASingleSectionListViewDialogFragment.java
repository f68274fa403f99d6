package com.solberen.android.easyapp.base.fragments;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * Base of the module dialogs that inflate a layout of their own.
 */
public abstract class EASingleSectionListViewDialogFragment extends EAUIDialogFragment {

    public abstract String toHTML(EAObject dataObject);

    public abstract int getLayoutId();
}
