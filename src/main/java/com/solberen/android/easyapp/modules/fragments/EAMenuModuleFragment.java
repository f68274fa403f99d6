/*
 * Renders one menu item as an HTML fragment for the single-section list through the toHTML
 * override, and the lifecycle overrides only delegate to the base class. The heading holds the
 * name with an optional price, followed by a description paragraph and, when a URL is set, an
 * image.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAMenuItem;

public class EAMenuModuleFragment extends EASingleSectionListViewFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    @Override
    public String toHTML(EAObject dataObject)
    {
        // The cast assumes the list holds only EAMenuItem objects; any other EAObject throws
        // ClassCastException.
        EAMenuItem menuItem = (EAMenuItem) dataObject;
        StringBuilder htmlBuffer = new StringBuilder();

        htmlBuffer.append("<h1>");
        htmlBuffer.append(menuItem.getObjectName());
        // The price follows " - " only when it is non-null and non-empty, so Soup at 4.50 gives
        // "<h1>Soup - 4.50</h1>", while Soup with no price gives "<h1>Soup</h1>".
        if (menuItem.getPrice() != null && menuItem.getPrice().length()!=0) {
            htmlBuffer.append(" - ").append(menuItem.getPrice());
        }
        htmlBuffer.append("</h1>");

        htmlBuffer.append("<p>").append(
                menuItem.getObjectDescription());
        htmlBuffer.append("</p>");

        // The image paragraph is added only for a non-empty URL and always shows the image at a
        // fixed 260px width.
        if (menuItem.getImageURL() != null && menuItem.getImageURL().length() != 0) {
            htmlBuffer.append("<p><img src='");
            htmlBuffer.append(menuItem.getImageURL());
            htmlBuffer.append("' width='260px'/></p>");
        }

        return htmlBuffer.toString();
    }
}
