/*
 * Lists team members and builds each member's detail HTML directly: an h1 with the name, an
 * optional image 100px wide and a description paragraph. The lifecycle overrides only delegate to
 * the superclass.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EATeamMember;

public class EATeamModuleFragment extends EASingleSectionListViewFragment {
    // ************************************************************************************************************
    // LIFECYCLE
    // ************************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // ************************************************************************************************************
    // UI BUILDING
    // ************************************************************************************************************
    @Override
    public String toHTML(EAObject leafObject) {
        // Throws ClassCastException for any object that is not an EATeamMember.
        EATeamMember teamMember = (EATeamMember)leafObject;
        StringBuilder htmlBuffer = new StringBuilder();
        
        // Add the header
        htmlBuffer.append("<h1>");
        // Name, image URL and description are inserted without HTML encoding, so any markup in
        // them is rendered as markup. A null name or description appends the text "null".
        htmlBuffer.append(teamMember.getObjectName());
        htmlBuffer.append("</h1>");
        
        // Resize & add the image
        if(teamMember.getImageURL() != null && teamMember.getImageURL().length() != 0) {
            // The image is added only for a non-null, non-empty URL, at a fixed width of 100px;
            // the web view scales its height.
            htmlBuffer.append("<img src='");
            htmlBuffer.append(teamMember.getImageURL());
            htmlBuffer.append("' width='100px'/>");
        }
        
        // Add the text
        htmlBuffer.append("<p>");
        // The description paragraph is always written, even when the description is empty.
        htmlBuffer.append(teamMember.getObjectDescription());
        htmlBuffer.append("</p>");
        // Return the completed buffer
        return htmlBuffer.toString();
    }
}
