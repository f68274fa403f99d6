/*
 * Shows the tweets of the account passed in under "socialAccount", fetched through the API proxy,
 * and opens a selected tweet in EASocialModuleTwitterWebViewFragment. onCreate sets three
 * inherited flags before the superclass runs and restores the account from the arguments or from
 * saved state. onSaveInstanceState stores the account under the same key. onStart builds the URL
 * from the account name, shows the progress indicator and submits the request. The callback parses
 * an EATwitterResponse, puts its tweets into the inherited mListData and calls the superclass
 * loadData.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EASocialAccount;
import com.solberen.android.easyapp.modules.models.apiproxy.EATwitterResponse;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Lists the Twitter content for the parent Twitter account.
 */
public class EASocialModuleTwitterFragment extends EASingleSectionListViewFragment {
    // ************************************************************************************************************
    // MEMBER VARIABLES
    // ************************************************************************************************************
    private EASocialAccount mAccount = null;

    // ************************************************************************************************************
    // LIFECYCLE
    // ************************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the superclass's onCreate already sees them.
        this.mDataOverride             = true;
        this.mDisallowDeeplink         = true;
        this.mAlwaysShowHomeArrowOverride = true;

        super.onCreate(savedInstanceState);

        // On first creation the account is read from the arguments, so the fragment must have been
        // given arguments containing it; on recreation it comes from saved state.
        if(savedInstanceState == null) {
            Bundle args    = this.getArguments();
            this.mAccount = args.getParcelable("socialAccount");
        }
        else {
            this.mAccount = savedInstanceState.getParcelable("socialAccount");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key that onCreate reads back after recreation.
        outState.putParcelable("socialAccount", this.mAccount);
    }

    @Override
    public void onStart() {
        super.onStart();

        // For base proxy URL B and account name someuser, the request goes to
        // B/1/twitter/tweets/someuser. The account name is appended as it stands, and mAccount
        // must be non-null by this point.
        String twitterURL = null;
        try {
            // Base URL
            twitterURL = EAUtils.getBaseAPIProxyUrl(this.getActivity());
            // Version 1
            twitterURL += "/1";
            // Twitter-specific
            twitterURL += "/twitter";
            // Retrieve the user's tweets
            twitterURL += "/tweets";
            // Load the tweets from the specified user
            twitterURL += "/" + this.mAccount.getAccountName();
        }
        catch(FailedToResolveSolberenUrlException e1) {
            // A resolution failure is reported, and onStart returns before the progress indicator
            // or the request.
            this.handleNetworkingException("Failed to retrieve Twitter Data.");
            return;
        }

        // Show a progress indicator
        this.showProgressIndicator();

        // Submit the request
        EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {
            // Callback that receives the response body as a string.
            public void receivedPostResponseAsString(String response) {
                EATwitterResponse twitterResponseObject = null;

                // Parse the response if there is one
               ObjectMapper objectMapper = new ObjectMapper();
               // Ignoring unknown fields lets the response carry fields that EATwitterResponse
               // doesn't map.
               objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
               try {
                // Expects a single JSON object that maps onto EATwitterResponse, not a bare array.
                twitterResponseObject = objectMapper.readValue(response, EATwitterResponse.class);
               } catch (JsonParseException e) {
                   // Errors are only printed, so the response stays null and nothing is loaded.
                   e.printStackTrace();
               } catch (IOException e) {
                   e.printStackTrace();
               }

                // Load what we got back
                if(twitterResponseObject != null) {
                    // The tweets replace mListData only after a successful parse, and the
                    // superclass loadData then rebuilds the list.
                    EASocialModuleTwitterFragment.this.mListData = twitterResponseObject.getTweets();
                    EASocialModuleTwitterFragment.super.loadData();
                }
            }

        }, twitterURL);
    }

    // ************************************************************************************************************
    // DATA
    // ************************************************************************************************************
    // Generates a generic (detail) webfragment to display the object (via custom controller logic)
    protected String getLeafClassName(EAObject object) {
        // Every tweet opens in EASocialModuleTwitterWebViewFragment, which renders its detail
        // HTML.
        return EASocialModuleTwitterWebViewFragment.class.getName();
    }

    // ************************************************************************************************************
    // UI BUILDING
    // ************************************************************************************************************
    @Override
    public String toHTML(EAObject leafObject) {
        // Returns null; the tweet HTML is built by the leaf fragment named above.
        return null;
    }
}
