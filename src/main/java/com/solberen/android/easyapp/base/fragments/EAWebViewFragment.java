/*
 * Builds a WebView in onCreateView and fills it when module data arrives. EAUIFragment delivers
 * data in onStart, which runs after onCreateView, so the view normally exists by then.
 * loadWebViewFromDataObject needs both the view and the item, and does nothing while either is
 * missing. Each navigation started from the page goes out through an Intent rather than loading
 * inside the view.
 */
package com.solberen.android.easyapp.base.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * A module shown as a web page: the HTML that determineDataToLoadFromObject makes from the
 * module's first item. Links open in the browser.
 */
public abstract class EAWebViewFragment extends EAUIFragment {
    protected WebView mWebView;
    protected EAObject mWebViewData;
    private final boolean mZoomEnabled;
    private final boolean mFitToWidth;

    public EAWebViewFragment(boolean zoomEnabled) {
        // The one-argument form ties fit-to-width to zoom, so both are on or both off.
        this(zoomEnabled, zoomEnabled);
    }

    /**
     * @param zoomEnabled whether the page can be pinched
     * @param fitToWidth  whether a wide page is zoomed out to the screen's width
     */
    public EAWebViewFragment(boolean zoomEnabled, boolean fitToWidth) {
        mZoomEnabled = zoomEnabled;
        mFitToWidth = fitToWidth;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(mZoomEnabled);
        mWebView.getSettings().setBuiltInZoomControls(mZoomEnabled);
        // Wide viewport and overview mode are set together, so a page wider than the screen is
        // zoomed out to fit.
        mWebView.getSettings().setUseWideViewPort(mFitToWidth);
        mWebView.getSettings().setLoadWithOverviewMode(mFitToWidth);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgressIndicator();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressIndicator();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Every link goes to whatever activity handles the URI; only when none exists
                    // does the WebView load it itself, and returning true stops its own default
                    // load.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        return mWebView;
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // An empty child list yields a blank EAObject, so determineDataToLoadFromObject is never
        // handed null.
        mWebViewData = widget.getChildren().isEmpty() ? new EAObject() : widget.getChildren().get(0);
        loadWebViewFromDataObject();
    }

    protected void loadWebViewFromDataObject() {
        if (mWebView != null && mWebViewData != null) {
            mWebView.loadDataWithBaseURL(null, determineDataToLoadFromObject(mWebViewData), "text/html", "UTF-8", null);
        }
    }

    /**
     * The page to show for the item.
     */
    public abstract String determineDataToLoadFromObject(EAObject dataObject);
}
