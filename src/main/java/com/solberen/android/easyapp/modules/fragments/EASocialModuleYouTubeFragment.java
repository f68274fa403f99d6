/*
 * Lists a YouTube account's uploads fetched through the API proxy and plays a tapped video with
 * the YouTube standalone player, offering the browser when no player activity is found. onCreate
 * sets three inherited flags, then restores the API key and account from the arguments on first
 * creation or from saved state afterwards. onSaveInstanceState stores both values under the same
 * keys. onStart either reloads the current list from cache or calls getYoutubeData, which shows
 * the progress indicator and submits the request. The callback then loads the parsed playlist
 * items or reports an error, and getRowImage draws thumbnails with a bundled placeholder fallback.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import com.solberen.android.easyapp.modules.models.EAYouTubeResponse;
import com.solberen.android.easyapp.modules.models.EAYouTubeVideo;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.io.IOException;

/**
 * Lists the YouTube content for the parent account.
 */
public class EASocialModuleYouTubeFragment extends EASingleSectionListViewFragment {
    // ************************************************************************************************************
    // CLASS CONSTANTS
    // ************************************************************************************************************
    public static final String PARCEL_YOUTUBE_API_KEY = "mYoutubeApiKey";

    // ************************************************************************************************************
    // MEMBER VARIABLES
    // ************************************************************************************************************
    private String mYouTubeApiKey           = "";
    /**
     * Account whose name selects the uploads to fetch; it is kept across recreation under
     * "socialAccount".
     */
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

        // On first creation both values come from the arguments. A missing key makes
        // Bundle.getString return null, which replaces the empty-string default of mYouTubeApiKey.
        if(savedInstanceState == null) {
            Bundle args    = this.getArguments();
            this.mYouTubeApiKey = args.getString(PARCEL_YOUTUBE_API_KEY);
            this.mAccount = args.getParcelable("socialAccount");
        }
        else {
            this.mYouTubeApiKey = savedInstanceState.getString(PARCEL_YOUTUBE_API_KEY);
            this.mAccount = savedInstanceState.getParcelable("socialAccount");
        }
    }

    // ************************************************************************************************************
    // EVENTS
    // ************************************************************************************************************
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
       // position indexes mListData directly, so the list must still match the rows on screen and
       // each item must be an EAYouTubeVideo.
       final EAYouTubeVideo video = (EAYouTubeVideo) this.mListData.get(position);
        
        // The same video ID feeds the standalone player intent and the browser fallback below.
        String videoId = video.getVideoId();

        // Create the YouTube intent
        Intent intent = YouTubeStandalonePlayer.createVideoIntent(this.getActivity(), this.mYouTubeApiKey, videoId);

        // startActivity throws ActivityNotFoundException when no activity handles the player
        // intent; the catch then shows a dialog that can't be cancelled.
        try {
            // Attempt to navigate to the application
            this.getActivity().startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            // If we got here, we apparently can't get to a YouTube video player. Most likely due to an outdated YouTube app
            new AlertDialog.Builder(this.getActivity())
                .setCancelable(false)
                .setMessage("YouTube app not found on device or out of date. Do you want to launch in the browser?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                      // Yes builds an ACTION_VIEW intent whose URI is the watch URL with the video
                      // ID in its v parameter. For ID abc123 the URI ends in watch?v=abc123, and
                      // whatever app handles it opens the video.
                      public void onClick(DialogInterface dialog, int id) {
                              // User clicked yes
                              Intent intent = new Intent();
                              intent.setAction(Intent.ACTION_VIEW);
                              intent.setData(Uri.parse("http://www.youtube.com/watch?v=" + video.getVideoId()));
                              EASocialModuleYouTubeFragment.this.getActivity().startActivity(intent);
                      }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                       // No only closes the dialog.
                       public void onClick(DialogInterface dialog, int id) {
                            // User clicked no
                       }
                })
                .create()
                .show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same keys that onCreate reads back after recreation.
        outState.putString(PARCEL_YOUTUBE_API_KEY, this.mYouTubeApiKey);
        outState.putParcelable("socialAccount", this.mAccount);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check to see if cache should be used
        if(this.mListData != null && this.mModuleNetworkCacheEnabled && !this.cacheExpired()) {
            Log.d("EA_LOGGING", "Used cached data.");
            // This class declares no loadData, so this call reaches the same implementation as the
            // callback's super.loadData.
            this.loadData();
        }
        else {
            try {
                // For base proxy URL B and account name demo, getYoutubeData requests
                // B/1/youtube/demo/uploads/. The base URL is resolved before the progress
                // indicator is shown, so a resolution failure lands in the catch below with no
                // indicator on screen.
                this.getYoutubeData();
            }
            catch(FailedToResolveSolberenUrlException e) {
                // Nothing follows in onStart, so reporting the error is the last step even without
                // an explicit return.
                this.handleNetworkingException("Failed to retrieve YouTube data.");
            }
        }
    }

    // ************************************************************************************************************
    // DATA
    // ************************************************************************************************************
    private void getYoutubeData() throws FailedToResolveSolberenUrlException {
        // Base URL
        String youtubeURL = EAUtils.getBaseAPIProxyUrl(this.getActivity());
        // Version 1
        youtubeURL += "/1";
        // YouTube-specific
        youtubeURL += "/youtube";
        // Load the videos from the specified user
        youtubeURL += "/" +this.mAccount.getAccountName();
        // Retrieve the user's uploads
        youtubeURL += "/uploads/";

        // Show a progress indicator
        this.showProgressIndicator();

        // Submit the request
        EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {
            // Callback that receives the proxy response body as a string.
            public void receivedPostResponseAsString(String response) {
                EAYouTubeResponse youtubeResponseObject = null;

                // Parse the response if there is one
               ObjectMapper objectMapper = new ObjectMapper();
               // Unknown JSON fields are ignored rather than failing the parse.
               objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
               try {
                   // Expects a JSON object that maps onto EAYouTubeResponse.
                   youtubeResponseObject = objectMapper.readValue(response, EAYouTubeResponse.class);
               } catch (JsonParseException e) {
                   // Errors are only printed, so the response stays null and the else branch below
                   // runs.
                   e.printStackTrace();
               } catch (IOException e) {
                   e.printStackTrace();
               }

                // Load what we got back
                if(youtubeResponseObject != null) {
                    // The playlist items become the list data, and the superclass loadData
                    // rebuilds the rows from them.
                    EASocialModuleYouTubeFragment.this.mListData = youtubeResponseObject.getPlaylistItems();
                    EASocialModuleYouTubeFragment.super.loadData();
                }
                else {
                    // A failed parse is reported to the user here, unlike the Instagram and
                    // Twitter callbacks, which stay silent.
                    EASocialModuleYouTubeFragment.this.handleNetworkingException("Failed to retrieve YouTube data.");
                }
            }

        }, youtubeURL);
    }

    // ************************************************************************************************************
    // UI BUILDING
    // ************************************************************************************************************
    @Override
    public String toHTML(EAObject leafObject) {
        // Returns null; a tap is handled in onItemClick by playing the video.
        return null;
    }

    // ************************************************************************************************************
    // UTILITY METHODS
    // ************************************************************************************************************
    @Override
    public void getRowImage(EAObject dataObject, ImageView imgView, RoundedImageView.RowPosition rowPos) {
        if(dataObject.getImageURL() != null && !dataObject.getImageURL().equals("")) {
            this.mParentActivity.getNetworkingManager().requestDataAsImage(this.getActivity(), dataObject.getImageThumbnailURL(), imgView, true, rowPos);
        }
        else {
            EAAssetManager assetManager = ((EABaseApplication) this.getActivity().getApplication()).getAssetManager();
            // A RuntimeException while loading the placeholder is swallowed, which leaves the view
            // unchanged.
            try {
                imgView.setImageBitmap(assetManager.getImageFileAsBitmap(this.getActivity(), this.mParentActivity.getRootResourceDirectory(),
                        "icons/noImage@2x.png", this.mParentActivity.getCurrentVirtualApp().getVirtualAppID()));
            }
            catch(RuntimeException e) {
                // Do nothing
            }
        }
    }
}
