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
        EAInstagramPost mytweet = (EAInstagramPost)dataObject;

        StringBuilder htmlBuffer = new StringBuilder();
        // Add the header
        htmlBuffer.append("<h1>");
        
        if (mytweet.getObjectName() != null)
        	htmlBuffer.append(TextUtils.htmlEncode(mytweet.getObjectName()));
        else
        	htmlBuffer.append("");
        
        htmlBuffer.append("</h1>");

        if (mytweet.getImageURL() != null && !mytweet.getImageURL().isEmpty()) {
            htmlBuffer.append("<a href='");
            if (mytweet.getHard_link() != null)
                htmlBuffer.append(TextUtils.htmlEncode(mytweet.getHard_link()));
            htmlBuffer.append("'><img src='");
            htmlBuffer.append(TextUtils.htmlEncode(mytweet.getImageURL()));
            htmlBuffer.append("'/></a></p></div>");
            
        }

        // Add the text
    	if (mytweet.getObjectDescription() != null) {
            htmlBuffer.append("<p>");
            htmlBuffer.append(TextUtils.htmlEncode(mytweet.getObjectDescription()));  
            htmlBuffer.append("</p>");
    	}

        if (mytweet.getHard_link() != null && !mytweet.getHard_link().isEmpty()) {
            htmlBuffer.append("<p>");
            htmlBuffer.append("<a href='");
            htmlBuffer.append(TextUtils.htmlEncode(mytweet.getHard_link()));
            htmlBuffer.append("'>See on Instagram</a>");
            htmlBuffer.append("</p>");

        }

        // Return the completed buffer
        return htmlBuffer.toString();
    }

}
