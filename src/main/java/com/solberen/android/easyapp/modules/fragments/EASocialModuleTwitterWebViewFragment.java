/*
 * Renders one tweet as HTML: an h1 holding the tweet's HTML name, followed by a paragraph linking
 * to the tweet when a hard link is present.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.text.TextUtils;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.apiproxy.EATweet;

public class EASocialModuleTwitterWebViewFragment extends EAChildWebViewFragment {

    /**
     * Converts the specified data item to a string containing HTML text.
     */
    @Override
    public String toHTML(EAObject dataObject) {
        // Throws ClassCastException if the object is not an EATweet.
        EATweet mytweet = (EATweet)dataObject;

        StringBuilder htmlBuffer = new StringBuilder();
        // Add the header
        htmlBuffer.append("<h1>");
        // getHTMLObjectName's result is inserted as returned, with no further encoding here.
        htmlBuffer.append(mytweet.getHTMLObjectName());
        htmlBuffer.append("</h1>");

        // Add the link
        if(mytweet.getHard_link() != null && mytweet.getHard_link().length() != 0) {
            // Added only for a non-null, non-empty hard link; the href value is HTML-encoded.
            htmlBuffer.append("<p>");
            htmlBuffer.append("<a href='");
            htmlBuffer.append(TextUtils.htmlEncode(mytweet.getHard_link()));
            htmlBuffer.append("'>Link</a>");
            htmlBuffer.append("</p>");
        }

        // Return the completed buffer
        return htmlBuffer.toString();
    }
}
