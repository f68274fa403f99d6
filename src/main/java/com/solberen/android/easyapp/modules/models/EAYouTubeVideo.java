package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A video of a YouTube channel's uploads.
 */
public class EAYouTubeVideo extends EAObject {
    private String videoId;

    public String getVideoId() {
        return videoId;
    }
}
