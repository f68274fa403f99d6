/*
 * Lists message items in a single section and renders each as HTML, with the module's network
 * cache turned off. For one specific physical app ID, it also changes the hamburger menu and home
 * arrow on create, and makes the back button report that the app is exiting.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAMessagesItem;

public class EAMessagesModuleFragment extends EASingleSectionListViewFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so the value is already in place while the base onCreate
        // runs.
        mModuleNetworkCacheEnabled = false; // Override this call for the messages module

        super.onCreate(savedInstanceState);

        // Relies on mParentActivity being available once super.onCreate returns; the app ID is
        // matched by exact string comparison.
        if (mParentActivity.getPhysicalAppID().equals("2669")) {
            mParentActivity.removeHamburgerMenuItem(false);
            mParentActivity.homeButtonHideArrow();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }



    @Override
    public boolean onBackButtonPressed()
    {

        // Returns true only for that app ID; other apps get the base handling, but its result is
        // dropped and false is returned.
        boolean isExitingApp = false;
        if (mParentActivity.getPhysicalAppID().equals("2669")) {
            // For this app, pressing the back button in this module should exit the app.
            // The returned boolean signals that.
            mParentActivity.removeHamburgerMenuItem(false);
            isExitingApp = true;
            mParentActivity.homeButtonHideArrow();
        } else {
            super.onBackButtonPressed();
        }

        return isExitingApp;
    }


    @Override
    public String toHTML(EAObject dataObject)
    {
        EAMessagesItem message = (EAMessagesItem) dataObject;
        StringBuilder htmlBuffer = new StringBuilder();

        // "<p>" opens only with a name and "</p>" closes only with a description. Name N alone
        // gives "<h1>N</h1><p>", description D alone gives "D</p>", both give
        // "<h1>N</h1><p>D</p>", and neither gives "".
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
