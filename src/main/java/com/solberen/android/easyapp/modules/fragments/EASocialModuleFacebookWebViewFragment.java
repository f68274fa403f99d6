/*
 * Renders one Facebook post as HTML for the child web view. The output has the same title, linked
 * image and description as the list fragment's toHTML, but its closing link reads "by" followed by
 * the author's name, taken from getFrom().
 */
package com.solberen.android.easyapp.modules.fragments;

import android.text.TextUtils;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.apiproxy.EAFacebookPost;

public class EASocialModuleFacebookWebViewFragment extends EAChildWebViewFragment {
    @Override
    public String toHTML(EAObject dataObject) {
        StringBuilder htmlBuffer = new StringBuilder();
        EAFacebookPost post = (EAFacebookPost) dataObject;

        htmlBuffer.append("<h1>");
        htmlBuffer.append(post.getHTMLObjectName());
        htmlBuffer.append("</h1>");

        if (post.getImageURL() != null && post.getImageURL().length() != 0) {
            htmlBuffer.append("<div align='left'><p><a href='").append(htmlEncode(post.getHardlink())).append("'><img src='").append(htmlEncode(post.getImageURL())).append("'/></a></p></div>");
        }
        htmlBuffer.append("<p>").append(htmlEncode(post.getObjectDescription())).append("</p>");

        if (post.getHardlink() != null && post.getHardlink().length() != 0) {
            // The author name is read only when the hardlink is non-empty, and it is escaped like
            // the other values.
            htmlBuffer.append("<p><a href='").append(htmlEncode(post.getHardlink())).append("'>by ").append(htmlEncode(post.getFrom().getName())).append("</a></p>");
        }

        return htmlBuffer.toString();
    }

    /**
     * Null stays null; any other string is escaped with TextUtils.htmlEncode before it is placed
     * in the HTML.
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
