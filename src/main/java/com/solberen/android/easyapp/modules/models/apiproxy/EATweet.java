/*
 * A tweet from the feed data, adding only its link to the inherited fields.
 */
package com.solberen.android.easyapp.modules.models.apiproxy;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A tweet, with its link.
 */
public class EATweet extends EAObject {
    private String hard_link;

    public String getHard_link() {
        return hard_link;
    }
}
