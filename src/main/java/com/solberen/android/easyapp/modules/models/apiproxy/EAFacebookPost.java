package com.solberen.android.easyapp.modules.models.apiproxy;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A post of a Facebook page's feed: its link and who wrote it.
 */
public class EAFacebookPost extends EAObject {
    private String hardlink;
    private From from = new From();

    public String getHardlink() {
        return hardlink;
    }

    public From getFrom() {
        return from;
    }

    public static class From {
        private String name;

        public String getName() {
            return name;
        }
    }
}
