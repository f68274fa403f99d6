package com.solberen.android.easyapp.modules.models.apiproxy;

import java.util.ArrayList;

/**
 * The API proxy's answer for an account's tweets.
 */
public class EATwitterResponse {
    private ArrayList<EATweet> tweets = new ArrayList<>();

    public ArrayList<EATweet> getTweets() {
        return tweets;
    }
}
