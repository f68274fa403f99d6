/*
 * Shows a Facebook account's feed as a list, fetched as JSON through the app's API proxy. The
 * account name comes from the arguments on first creation and from the saved state after
 * recreation. onStart reuses the cached list when caching is on and the cache has not expired;
 * otherwise getFacebookData downloads and parses the feed and hands the posts to the base class's
 * loadData. toHTML renders a single post, and getLeafClassName makes a tapped post open in
 * EASocialModuleFacebookWebViewFragment.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.apiproxy.EAFacebookPost;
import com.solberen.android.easyapp.modules.models.apiproxy.EAFacebookResponse;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class EASocialModuleFacebookFragment extends EASingleSectionListViewFragment {
    public static final String PARCEL_FACEBOOK_ACOUNT_NAME = "mFacebookAccountName";
    private String mFacebookAccountName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These flags are set before super.onCreate(), so they are already in place when the base
        // class initialises.
        mDataOverride = true;
        mDisallowDeeplink = true;
        mAlwaysShowHomeArrowOverride = true;

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // A null saved state means this is the first creation, so the name comes from the
        // arguments. Otherwise it comes from the key that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            mFacebookAccountName = args.getString(PARCEL_FACEBOOK_ACOUNT_NAME);
        } else {
            mFacebookAccountName = savedInstanceState.getString(PARCEL_FACEBOOK_ACOUNT_NAME);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(PARCEL_FACEBOOK_ACOUNT_NAME, mFacebookAccountName);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The cache is used only if all three conditions hold: list data exists, module caching is
        // enabled, and the cache has not expired. Any other case goes to the network.
        if (mListData != null && mModuleNetworkCacheEnabled && !cacheExpired()) {
            Log.d("EA_LOGGING", "Used cached data.");
            loadData();
        } else {
            try {
                getFacebookData();
            } catch (FailedToResolveSolberenUrlException e) {
                handleNetworkingException("Failed to retrieve Facebook data.");
            }
        }
    }

    private void getFacebookData() throws FailedToResolveSolberenUrlException {
        // For an account named example, this gives the proxy base URL followed by
        // /1/facebook/example/feed/.
        String facebookUrl = EAUtils.getBaseAPIProxyUrl(getActivity()) + "/1/facebook/" + mFacebookAccountName + "/feed/";

        // show the loading indicator
        showProgressIndicator();

        EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {

            @Override
            public void receivedPostResponseAsString(String response) {
                EAFacebookResponse facebookResponseObject = null;

                ObjectMapper objectMapper = new ObjectMapper();
                // Fields in the JSON that EAFacebookResponse does not declare are skipped instead
                // of failing the whole parse.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                try {
                    facebookResponseObject = objectMapper.readValue(response, EAFacebookResponse.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A parse exception leaves facebookResponseObject null, so malformed JSON is
                // reported through the same networking-error path as a failed request.
                if (facebookResponseObject != null) {
                    mListData = facebookResponseObject.getPosts();

                    // call our super class to let it know we have data
                    EASocialModuleFacebookFragment.super.loadData();
                } else {
                    handleNetworkingException("Failed to retrieve Facebook data.");
                }
            }
        }, facebookUrl);
    }

    /**
     * Builds the post as an h1 title, then an image linked to the post's hardlink if the image URL
     * is non-empty, then the description, then a "Link" anchor if the hardlink is non-empty. Every
     * value except the title passes through htmlEncode.
     */
    @Override
    public String toHTML(EAObject dataObject) {
        StringBuilder htmlBuffer = new StringBuilder();
        EAFacebookPost post = (EAFacebookPost) dataObject;

        htmlBuffer.append("<h1>");
        htmlBuffer.append(post.getHTMLObjectName());
        htmlBuffer.append("</h1>");

        if (post.getImageURL() != null && post.getImageURL().length() != 0) {
            htmlBuffer.append("<div align='left'><p><a href='").append(htmlEncode(post.getHardlink())).append("'><img src='").append(htmlEncode(post.getImageURL())).append("'/></a></p></div>");
        }

        htmlBuffer.append("<p>").append(htmlEncode(post.getObjectDescription())).append("</p>");

        if (post.getHardlink() != null && post.getHardlink().length() != 0) {
            htmlBuffer.append("<p><a href='").append(htmlEncode(post.getHardlink())).append("'>Link</a></p>");
        }

        return htmlBuffer.toString();
    }

    /**
     * Null stays null; any other string is escaped with TextUtils.htmlEncode so it can be placed
     * inside HTML text and single-quoted attributes.
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    @Override
    protected String getLeafClassName(EAObject object) {
        return EASocialModuleFacebookWebViewFragment.class.getName();
    }
}
