/*
 * Renders one list item as a standalone HTML page. onCreate takes the item from the "leafObject"
 * argument, and onCreateView loads it once the view exists. determineDataToLoadFromObject wraps
 * toHTML's markup in a page carrying PAGE_STYLE and the module's background and text colours.
 * toHTML here returns the "leafHTML" argument, which EASingleSectionListViewFragment writes only
 * when the module has no page class of its own.
 */
package com.solberen.android.easyapp.base.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The detail page of one item of a list module: the item's toHTML in the app's page style. The
 * item comes in the arguments; a module without a page of its own hands the list's HTML too.
 */
public class EAChildWebViewFragment extends EAWebViewFragment {
    /**
     * These argument keys are shared with EASingleSectionListViewFragment, which fills them when
     * it opens this page.
     */
    static final String PARCEL_LEAF_OBJECT = "leafObject";
    static final String PARCEL_LEAF_HTML = "leafHTML";
    private static final String PAGE_STYLE = "body{margin:12px;font-family:sans-serif;}"
            + "h1{font-size:1.3em;margin:0 0 .4em;}h2{font-size:1.1em;margin:0 0 .4em;}"
            + "p{margin:0 0 .8em;}img{max-width:100%;height:auto;}a{color:inherit;}.small{font-size:.8em;}"
            + ".dealImagePriceWrapper{position:relative;}.dealPrice{position:absolute;right:0;bottom:0;padding:.2em .5em;background:#FFC107;color:#212121;}"
            + ".dealPrice,.dealPriceOnly{font-size:1.4em;font-weight:bold;}.dealInfoWrapper{margin-top:.6em;}"
            + ".locationAddress p,.locationPhone p,.locationFax p,.locationHours p,.locationEmail p,.locationWeb p{margin:0 0 .3em;}";

    public EAChildWebViewFragment() {
        super(false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already true while the base class's onCreate runs.
        mDataOverride = true;
        super.onCreate(savedInstanceState);
        mWebViewData = getArguments().getParcelable(PARCEL_LEAF_OBJECT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loadWebViewFromDataObject();
        return view;
    }

    @Override
    public String determineDataToLoadFromObject(EAObject dataObject) {
        EAVirtualApp app = mParentActivity.getCurrentVirtualApp();
        String background = app.getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EATableCellBackgroundColor");
        String text = app.getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EAViewControllerBodyTextColor");
        String body = toHTML(dataObject);
        // The colour rule comes after PAGE_STYLE, so it adds colours to the shared body rule. A
        // null body leaves the page empty.
        return "<html><head><meta name='viewport' content='width=device-width, initial-scale=1'/><style>" + PAGE_STYLE
                + "body{background:" + cssColor(background, Color.WHITE) + ";color:" + cssColor(text, Color.BLACK) + ";}</style></head><body>"
                + (body == null ? "" : body) + "</body></html>";
    }

    private static String cssColor(String setting, int fallback) {
        int color = setting == null ? fallback : EAVirtualApp.getColorFromAppSetting(setting);
        // The mask drops alpha: Color.WHITE (0xFFFFFFFF) gives "#FFFFFF" and Color.BLACK gives
        // "#000000".
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * The item's HTML; here the list's, which a module page of its own replaces.
     */
    public String toHTML(EAObject item) {
        String html = getArguments().getString(PARCEL_LEAF_HTML);
        // Both a missing and an empty argument give null, which determineDataToLoadFromObject
        // turns into an empty body.
        return TextUtils.isEmpty(html) ? null : html;
    }
}
