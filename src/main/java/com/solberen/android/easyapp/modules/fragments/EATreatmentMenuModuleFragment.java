/*
 * Lists treatment menu items and renders a chosen item as HTML: the name and price in the heading,
 * then the description, then an optional image 260px wide. The lifecycle overrides only delegate
 * to the superclass.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EATreatmentMenuItem;

public class EATreatmentMenuModuleFragment extends EASingleSectionListViewFragment {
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
        // Throws ClassCastException for any object that is not an EATreatmentMenuItem.
        EATreatmentMenuItem treatmentItem = (EATreatmentMenuItem)leafObject;
        StringBuilder htmlBuffer = new StringBuilder();
        
        // Add the header
        htmlBuffer.append("<h1>");
        // The name goes in without HTML encoding; a null name appends the text "null".
        htmlBuffer.append(treatmentItem.getObjectName());
        
        // Add the price if necessary
        if(treatmentItem.getPrice() != null && treatmentItem.getPrice().length() != 0) {
            // For example, name Massage with price 40 gives a heading of "Massage - 40". A null or
            // empty price leaves just the name.
            htmlBuffer.append(" - ").append(treatmentItem.getPrice());
        }
        
        htmlBuffer.append("</h1>");
        
        // Add the text
        htmlBuffer.append("<p>");
        // The description paragraph is always written, and a null description shows as "null".
        htmlBuffer.append(treatmentItem.getObjectDescription());
        htmlBuffer.append("</p>");
        
        // Add the image
        if(treatmentItem.getImageURL() != null && treatmentItem.getImageURL().length() != 0) {
            // The image follows the text in its own paragraph, at a fixed 260px width, and only
            // for a non-null, non-empty URL.
            htmlBuffer.append("<p><img src='");
            htmlBuffer.append(treatmentItem.getImageURL());
            htmlBuffer.append("' width='260px'/></p>");
        }
     
        // Return the completed buffer
        return htmlBuffer.toString();
    }
}
