/*
 * Shows a venue map as a single full-width image on a black page in a web view. The constructor
 * passes true to the EAWebViewFragment constructor. determineDataToLoadFromObject wraps the item's
 * image URL in a minimal HTML document for that view to load.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EAWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAVenueMapItem;

public class EAVenueMapModuleFragment extends EAWebViewFragment {
    // ************************************************************************************************************
    // CONSTRUCTION
    // ************************************************************************************************************
    public EAVenueMapModuleFragment() {
        super(true);
    }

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
    public String determineDataToLoadFromObject(EAObject dataObject) {
        // Throws ClassCastException when the object is not an EAVenueMapItem.
        EAVenueMapItem venueMapItem = (EAVenueMapItem)dataObject;
        // The body has zero margin and padding and the image has 100% width, so the map spans the
        // view's full width. The URL is inserted without encoding, and a null URL becomes
        // src='null'.
        StringBuilder htmlBuffer = new StringBuilder();

        // Begin
        htmlBuffer.append("<html><head></head><body bgcolor='black' style='margin: 0px; padding: 0px'>");

        // Add the image
        htmlBuffer.append("<img width='100%' src='").append(venueMapItem.getImageURL()).append("'></div></div>");

        // End
        htmlBuffer.append("</body></html>");

        // Return the buffer
        return htmlBuffer.toString();
    }
}
