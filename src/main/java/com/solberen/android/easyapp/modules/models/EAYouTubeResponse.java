package com.solberen.android.easyapp.modules.models;

import java.util.ArrayList;

/**
 * The API proxy's answer for a YouTube channel's uploads.
 */
public class EAYouTubeResponse {
    private ArrayList<EAYouTubeVideo> playlistItems = new ArrayList<>();

    public ArrayList<EAYouTubeVideo> getPlaylistItems() {
        return playlistItems;
    }
}
