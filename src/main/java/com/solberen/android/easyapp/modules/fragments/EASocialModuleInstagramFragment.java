/*
 * Shows a list of Instagram posts fetched through the API proxy and opens a selected post in
 * EASocialModuleInstagramWebViewFragment. onCreate sets three inherited flags before the
 * superclass runs, then restores the account from the arguments or from saved state.
 * onSaveInstanceState writes the account back under the same "socialAccount" key. onStart builds
 * the request URL, shows the progress indicator and submits the request. The callback parses the
 * JSON body into a post list, stores it in the inherited mListData and calls the superclass
 * loadData, while getRowImage draws each row's picture from its URL or from a bundled placeholder
 * icon.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.widget.ImageView;

import com.solberen.android.easyapp.base.app.EABaseApplication;
import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.managers.RoundedImageView;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EASocialAccount;
import com.solberen.android.easyapp.modules.models.apiproxy.EAInstagramPost;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Instagram content for the parent Instagram account.
 */
public class EASocialModuleInstagramFragment extends EASingleSectionListViewFragment {
    // ************************************************************************************************************
    // MEMBER VARIABLES
    // ************************************************************************************************************
    private EASocialAccount mAccount = null;

    // ************************************************************************************************************
    // LIFECYCLE
    // ************************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These flags are assigned before super.onCreate, so the superclass's onCreate already
        // sees them when it runs.
        this.mDataOverride             = true;
        this.mDisallowDeeplink         = true;
        this.mAlwaysShowHomeArrowOverride = true;

        super.onCreate(savedInstanceState);

        // A null savedInstanceState means a first creation, so the account comes from the fragment
        // arguments. Because args is dereferenced directly, the fragment must have been given
        // arguments; on recreation the value stored by onSaveInstanceState is read instead.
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

        // Uses the same "socialAccount" key that onCreate reads back when the fragment is
        // recreated.
        outState.putParcelable("socialAccount", this.mAccount);
    }

    @Override
    public void onStart() {
        super.onStart();

        // With base proxy URL B, physical app ID 12 and module ID 7, the pieces below join into
        // B/2/app/12/module/7/social/instagram/posts?sync=true.
        String instagramURL = null;
        try {
            // Base URL
            instagramURL = EAUtils.getBaseAPIProxyUrl(this.getActivity());
            // Version 2
            instagramURL += "/2";
            // App information
            instagramURL += "/app/" + this.mParentActivity.getPhysicalAppID();
            // Module ID
            instagramURL += "/module/" + this.mModuleID;
            // Proxied API Type
            instagramURL += "/social/instagram";
            // The call and the parameters
            instagramURL += "/posts?sync=true";
        }
        catch(FailedToResolveSolberenUrlException e1) {
            // If the base proxy URL can't be resolved, the error is reported and onStart returns
            // before the progress indicator is shown or any request is made.
            this.handleNetworkingException("Failed to retrieve Instagram Data.");
            return;
        }

        // Show a progress indicator
        this.showProgressIndicator();

        // Submit the request
        EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {
            // Runs when the networking manager delivers the response body as a string; everything
            // below depends on that body being a JSON array.
            public void receivedPostResponseAsString(String response) {
                ArrayList<EAInstagramPost> instagramPostArrayList = null;

                // Parse the response if there is one
               ObjectMapper objectMapper = new ObjectMapper();
               // Unknown JSON fields are ignored, so extra fields in the proxy response don't make
               // the whole parse fail.
               objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
               try {
                   // Jackson builds the list from a JSON array. The cast to ArrayList relies on
                   // Jackson's default of creating an ArrayList for a List target.
                   instagramPostArrayList = (ArrayList<EAInstagramPost>) objectMapper.readValue(response, new TypeReference<List<EAInstagramPost>>() {});
               } catch (JsonParseException e) {
                   // Parse and I/O errors are only printed, so the list stays null and the load
                   // below is skipped.
                   e.printStackTrace();
               } catch (IOException e) {
                   e.printStackTrace();
               }

                // Load what we got back
                if(instagramPostArrayList != null) {
                    // Only a successfully parsed list replaces mListData; after a failed parse the
                    // earlier contents remain and loadData is not called.
                    EASocialModuleInstagramFragment.this.mListData = instagramPostArrayList;
                    // Calls the superclass loadData directly from the anonymous callback so the
                    // rows are rebuilt from the new mListData.
                    EASocialModuleInstagramFragment.super.loadData();
                }
            }

        }, instagramURL);
    }

    // ************************************************************************************************************
    // DATA
    // ************************************************************************************************************
    // Generates a generic (detail) webfragment to display the object (via custom controller logic)
    protected String getLeafClassName(EAObject object) {
        // Names the detail fragment for every post; EASocialModuleInstagramWebViewFragment's
        // toHTML builds that page.
        return EASocialModuleInstagramWebViewFragment.class.getName();
    }

    @Override
    public void getRowImage(EAObject dataObject, ImageView imgView, RoundedImageView.RowPosition rowPos) {
        if(dataObject.getImageURL() != null && !dataObject.getImageURL().equals("")) {
            this.mParentActivity.getNetworkingManager().requestDataAsImage(this.getActivity(), dataObject.getImageURL(), imgView, true, rowPos);
        }
        else {
            EAAssetManager assetManager = ((EABaseApplication) this.getActivity().getApplication()).getAssetManager();
            // Any RuntimeException while loading the placeholder is swallowed, which leaves the
            // image view unchanged.
            try {
                imgView.setImageBitmap(assetManager.getImageFileAsBitmap(this.getActivity(), this.mParentActivity.getRootResourceDirectory(),
                        "icons/noImage@2x.png", this.mParentActivity.getCurrentVirtualApp().getVirtualAppID()));
            }
            catch(RuntimeException e) {
                // Do nothing
            }
        }
    }

    // ************************************************************************************************************
    // UI BUILDING
    // ************************************************************************************************************
    @Override
    public String toHTML(EAObject leafObject) {
        // Returns null; the HTML for a post comes from the leaf fragment named in
        // getLeafClassName.
        return null;
    }

}
