package com.solberen.android.easyapp.modules.models.apiproxy;

import java.util.ArrayList;

/**
 * The API proxy's answer for a Facebook page's feed.
 */
public class EAFacebookResponse {
    private ArrayList<EAFacebookPost> posts = new ArrayList<>();

    public ArrayList<EAFacebookPost> getPosts() {
        return posts;
    }
}
