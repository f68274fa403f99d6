/*
 * Loads a module web page into a WebView from a URL template found in the widget config.
 * dataReceived stores the template in mConverterUrl and calls loadWebViewFromDataObject, which
 * fills it in through determineDataToLoadFromObject and loads the result. The template is saved to
 * and restored from the instance-state Bundle alongside the WebView's own state, so a recreated
 * fragment can show its page again. The inner WebViewClient shows the progress indicator when a
 * page starts. When a page finishes, it injects a margin script chosen by screen height and hides
 * the indicator.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;

public class EALbKiloConverterModuleFragment extends EAWebViewFragment
{
    /**
     * Bundle key under which mConverterUrl is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String CONVERTER_URL = "lbtokiloconverterurl";

    /**
     * URL template with "%@" placeholders; it stays empty until dataReceived sets it or onCreate
     * restores it.
     */
    private String mConverterUrl = "";

    public EALbKiloConverterModuleFragment() {
        super(false, false);
    }


    @Override
    public void dataReceived(EAWidget widget)
    {
        // The activity may have no tab layout, so gravity is only touched when the lookup finds
        // one.
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tablayout_widget);
        if (tabLayout != null)
        {
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        // The config value is cast to String and becomes the template that
        // determineDataToLoadFromObject fills in.
        mConverterUrl = (String) widget.getWidget_type_config().get("EALbtokiloBaseUrl");

        // The module does not group data into items, but instead operates as a simple widget.
        // Here we are constructing a simple EAObject object with no attributes and loading
        // it in the WebView.
        mWebViewData = new EAObject();
        loadWebViewFromDataObject();
    }


    @Override
    protected void loadWebViewFromDataObject()
    {
        // The override ignores the passed object, so the URL depends only on the template, the app
        // ID and the module ID.
        String dataToLoad = determineDataToLoadFromObject(mWebViewData);
        mWebView.loadUrl(dataToLoad);

        // ADJUST_PAN pans the window instead of resizing it when the soft keyboard opens, keeping
        // the focused field in view; it is set again after every load.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }


    @Override
    public String determineDataToLoadFromObject(EAObject dataObject)
    {
        // The first "%@" gets the physical app ID and every remaining one gets the module ID:
        // template "x/%@/m/%@" with app ID 12 and module ID 7 gives "x/12/m/7". replaceFirst takes
        // a regex, and "%@" matches itself literally.
        String url = mConverterUrl.replaceFirst("%@", mParentActivity.getPhysicalAppID());
        return url.replace("%@", mModuleID);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restoring here, before the view exists, keeps the template across recreation without
        // waiting for the widget config.
        if (savedInstanceState != null && savedInstanceState.containsKey(CONVERTER_URL)) {
            mConverterUrl = savedInstanceState.getString(CONVERTER_URL);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The client is installed before restoreState, so loading the restored page also runs its
        // progress and margin callbacks.
        mWebView.setWebViewClient(new WebViewClient());
        if (savedInstanceState != null) {
            // Restore the current state if provided.
            mWebView.restoreState(savedInstanceState);
        }

        // With zoom off and no wide viewport, the page lays out at the WebView's own width and
        // cannot be pinch-zoomed.
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.getSettings().setUseWideViewPort(false);

        return view;
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // The arrow is set both here and in onPageSelected, so it is right whichever way the
        // fragment becomes visible.
        mParentActivity.homeButtonShowArrow();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(CONVERTER_URL, mConverterUrl);

        try {
            // This item allows us to save the current state of the WebView
            // so that if the screen turns, we can load the current web page again.
            mWebView.saveState(outState);
        } catch (Exception e) {
            // Squash the exception, as that WebView might not exist any longer
        }
    }


    @Override
    public void onPageSelected()
    {
        super.onPageSelected();
        mParentActivity.homeButtonShowArrow();
    }


    /************************************************************************************************
     *** WEB VIEW TASKS *****************************************************************************
     ***********************************************************************************************/

    private class WebViewClient extends android.webkit.WebViewClient
    {
        /**
         * The javascript: URL runs inside the loaded page and calls that page's $ function; the
         * default script only clears the title's top margin.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Adjust the page margins to the screen height once the page finishes loading.
            String scrollJavascript = "javascript:($(document).ready(function () {$(\"div.lbtokiloTitle\").css(\"margin-top\", \"0\");}))()";
            // Below 750 px, the script also gives the body a 1em top margin and the title a 0.5em
            // bottom margin. Between 750 and 1500 px, exclusive, the title gets a 1em bottom
            // margin. A height of exactly 750, or of 1500 and up, keeps the default; for example,
            // 1280 px takes the middle branch.
            if (metrics.heightPixels < 750) {
                scrollJavascript = "javascript:($(document).ready(function () {$(\"div.view-controller-body\").css(\"margin-top\", \"1em\"); $(\"div.lbtokiloTitle\").css(\"margin-top\", \"0\"); $(\"div.lbtokiloTitle\").css(\"margin-bottom\", \"0.5em\");}))()";
            } else if (metrics.heightPixels > 750 && metrics.heightPixels < 1500) {
                scrollJavascript = "javascript:($(document).ready(function () {$(\"div.lbtokiloTitle\").css(\"margin-top\", \"0\"); $(\"div.lbtokiloTitle\").css(\"margin-bottom\", \"1em\");}))()";
            }
            view.loadUrl(scrollJavascript);
            // Ends the indicator shown by onPageStarted, after the margin script has been queued.
            mProgressViewController.hide();
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            mProgressViewController.show();
        }
    }
}
