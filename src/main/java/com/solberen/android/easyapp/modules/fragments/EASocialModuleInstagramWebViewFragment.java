/*
 * Turns one Instagram post into an HTML fragment made of an h1 title, the image wrapped in a link
 * to the post, the description paragraph and a "See on Instagram" link. Every value taken from the
 * post passes through TextUtils.htmlEncode before insertion.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.text.TextUtils;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.apiproxy.EAInstagramPost;

public class EASocialModuleInstagramWebViewFragment extends EAChildWebViewFragment {

    /**
     * Converts the specified data item to a string containing HTML text.
     */
    @Override
    public String toHTML(EAObject dataObject) {
        // The cast throws ClassCastException for any object that is not an EAInstagramPost.
        EAInstagramPost post = (EAInstagramPost)dataObject;

        StringBuilder htmlBuffer = new StringBuilder();
        // Add the header
        htmlBuffer.append("<h1>");
        
        // A null name leaves the heading empty.
        if (post.getObjectName() != null)
        	htmlBuffer.append(TextUtils.htmlEncode(post.getObjectName()));
        else
        	htmlBuffer.append("");
        
        htmlBuffer.append("</h1>");

        // The image block needs a non-null, non-empty image URL. When the hard link is null, the
        // href is written as an empty value.
        if (post.getImageURL() != null && !post.getImageURL().isEmpty()) {
            htmlBuffer.append("<a href='");
            if (post.getHard_link() != null)
                htmlBuffer.append(TextUtils.htmlEncode(post.getHard_link()));
            htmlBuffer.append("'><img src='");
            htmlBuffer.append(TextUtils.htmlEncode(post.getImageURL()));
            htmlBuffer.append("'/></a></p></div>");
            
        }

        // Add the text
    	if (post.getObjectDescription() != null) {
            // Only a null description is skipped; an empty one still produces an empty paragraph.
            htmlBuffer.append("<p>");
            htmlBuffer.append(TextUtils.htmlEncode(post.getObjectDescription()));  
            htmlBuffer.append("</p>");
    	}

        // The closing link is added only when the hard link is non-null and non-empty.
        if (post.getHard_link() != null && !post.getHard_link().isEmpty()) {
            htmlBuffer.append("<p>");
            htmlBuffer.append("<a href='");
            htmlBuffer.append(TextUtils.htmlEncode(post.getHard_link()));
            htmlBuffer.append("'>See on Instagram</a>");
            htmlBuffer.append("</p>");

        }

        // Return the completed buffer
        return htmlBuffer.toString();
    }

}
