/*
 * Lists the module's social accounts and, on a tap, opens the feed screen that matches the
 * account's network. When data arrives, the YouTube API key is taken from the widget's type
 * config. That key goes into the arguments of every feed, whatever its network. FEEDS turns an
 * account type into the class name that loadFragment starts.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EASocialAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * The Social module: lists the app's social accounts; a tap opens the account's feed.
 */
public class EASocialModuleFragment extends EASingleSectionListViewFragment {
    /**
     * Keys are the lowercase network names. Any other account type gives null as the fragment
     * class name.
     */
    private static final Map<String, String> FEEDS = new HashMap<>();

    static {
        FEEDS.put("facebook", EASocialModuleFacebookFragment.class.getName());
        FEEDS.put("twitter", EASocialModuleTwitterFragment.class.getName());
        FEEDS.put("instagram", EASocialModuleInstagramFragment.class.getName());
        FEEDS.put("youtube", EASocialModuleYouTubeFragment.class.getName());
    }

    private String mYouTubeApiKey;

    @Override
    public void dataReceived(EAWidget widget) {
        // This is null when the config has no such entry, and the cast throws if the entry is not
        // a String.
        mYouTubeApiKey = (String) widget.getWidget_type_config().get("EAYouTubeApiKey");
        super.dataReceived(widget);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EASocialAccount account = (EASocialAccount) mListData.get(position);
        // Starts from a copy of this fragment's own arguments, so the feed inherits them, then
        // adds the account and the values the feed screens read.
        Bundle feed = new Bundle(getArguments());
        feed.putParcelable("socialAccount", account);
        feed.putString(EASocialModuleFacebookFragment.PARCEL_FACEBOOK_ACOUNT_NAME, account.getAccountName());
        feed.putString(EASocialModuleYouTubeFragment.PARCEL_YOUTUBE_API_KEY, mYouTubeApiKey);
        // Extends this screen's path by the account's object name: a path "/social" and an account
        // named "News" give "/social/News".
        feed.putString("fragmentPath", mFragmentPath + "/" + account.getObjectName());
        mParentActivity.loadFragment(this, FEEDS.get(account.getAccountType()), null, feed, 0, 0, true);
    }

    @Override
    public String toHTML(EAObject item) {
        return null;
    }
}
