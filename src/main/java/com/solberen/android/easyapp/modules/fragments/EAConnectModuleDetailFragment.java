/*
 * Shows a web page from the arguments: it loads the URL passed as urlkey into the web view set up
 * by EAWebViewFragment. It replaces that view's client so that when each page finishes loading,
 * the progress indicator is hidden. If an mJavaScriptFormat script was given, it is then run in
 * the page through a javascript: URL.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberen.android.easyapp.base.fragments.EAWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A page opened from the Connect page ("urlkey"), in which the module's own script
 * ("mJavaScriptFormat") runs once the page has loaded.
 */
public class EAConnectModuleDetailFragment extends EAWebViewFragment {

    public EAConnectModuleDetailFragment() {
        super(true, true);
        mDataOverride = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final String script = getArguments().getString("mJavaScriptFormat");
        // A WebView has a single client, so this replaces the base fragment's one, and hiding the
        // progress indicator has to happen here.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                hideProgressIndicator();
                if (script != null && script.length() > 0) {
                    // onPageFinished fires for every page, so the script also runs on pages the
                    // user navigates to.
                    webView.loadUrl("javascript:" + script);
                }
            }
        });
        // determineDataToLoadFromObject ignores its argument, so passing null is fine.
        mWebView.loadUrl(determineDataToLoadFromObject(null));
        return view;
    }

    @Override
    public String determineDataToLoadFromObject(EAObject dataObject) {
        return getArguments().getString("urlkey");
    }
}
