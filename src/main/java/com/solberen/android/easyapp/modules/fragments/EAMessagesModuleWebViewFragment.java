/*
 * Renders a single message item as HTML for a child web view page. For one specific physical app
 * ID, it also changes the hamburger menu on create, and the rendering rules match those of the
 * messages list fragment.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAMessagesItem;

public class EAMessagesModuleWebViewFragment extends EAChildWebViewFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (mParentActivity.getPhysicalAppID().equals("2669")) {
            // Passes true here, while the messages list fragment passes false for the same app ID.
            mParentActivity.removeHamburgerMenuItem(true);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    @Override
    public String toHTML(EAObject dataObject)
    {
        // The cast assumes the page was opened with an EAMessagesItem; any other EAObject throws
        // ClassCastException.
        EAMessagesItem message = (EAMessagesItem) dataObject;
        StringBuilder htmlBuffer = new StringBuilder();

        // The name adds "<h1>…</h1><p>" and the description adds its text plus "</p>", each only
        // when non-empty. A name and description give a full heading and paragraph, and neither
        // gives an empty string.
        if (message.getObjectName() != null && message.getObjectName().length() > 0) {
            htmlBuffer.append("<h1>");
            htmlBuffer.append(message.getObjectName());
            htmlBuffer.append("</h1><p>");
        }

        if (message.getObjectDescription() != null && message.getObjectDescription().length() > 0) {
            htmlBuffer.append(message.getObjectDescription());
            htmlBuffer.append("</p>");
        }

        return htmlBuffer.toString();
    }
}
