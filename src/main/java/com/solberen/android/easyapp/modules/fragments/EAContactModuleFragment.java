package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.menuitems.EADirectionsMenuItem;
import com.solberen.android.easyapp.base.menuitems.MapMenuItem;
import com.solberen.android.easyapp.base.menuitems.ShareMenuItem;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAContactItem;

import java.util.ArrayList;

/**
 * This class shows the contacts module list, with map, share and directions menu items and the HTML used for the
 * detail view.
 */
public class EAContactModuleFragment extends EASingleSectionListViewFragment
        implements MapMenuItem.MapMenuClickListener.MapMenuItemOnMenuItemClickHandler,
        ShareMenuItem.ShareMenuClickListener.ShareMenuItemOnMenuItemClickHandler,
        EADirectionsMenuItem.DirectionsMenuClickListener.DirectionsMenuItemOnMenuItemClickHandler {
    private ShareMenuItem.ShareMenuClickListener shareMenuClickListener =
            new ShareMenuItem.ShareMenuClickListener(this, this);
    private EADirectionsMenuItem.DirectionsMenuClickListener directionsMenuClickListener =
            new EADirectionsMenuItem.DirectionsMenuClickListener(this, this);
    private MapMenuItem.MapMenuClickListener mapMenuClickListener =
            new MapMenuItem.MapMenuClickListener(this, EAContactModuleMapViewFragment.class, this);

    /**
     * Enables the options menu for this fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set so the options menu, and with it addOptionsMenuItems, is created for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Saves the instance state
     *
     * @param outState The bundle the state is saved into
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int menuColor) {
        super.addOptionsMenuItems(menu, menuColor);
        // More than one contact shows the map; one contact shows share and directions, which read
        // index 0 of mListData; no contact shows neither.
        if (mListData != null) {
            if (mListData.size() > 1) {
                new MapMenuItem(menuColor, getActivity(), mapMenuClickListener, menu);
            } else if (mListData.size() == 1) {
                new ShareMenuItem(menuColor, getActivity(), shareMenuClickListener, menu);
                new EADirectionsMenuItem(menuColor, getActivity(), directionsMenuClickListener, menu);
            }
        }
    }

    /**
     * Overridden to provide formatting for the detail view
     *
     * @param object The contact item to format
     * @return The HTML for the detail view
     */
    @Override
    public String toHTML(EAObject object) {
        EAContactItem contact = (EAContactItem) object;
        StringBuilder html = new StringBuilder();
        // Text values pass through escape; the address is inserted as-is because
        // getHTMLFormattedAddress already returns HTML.
        html.append("<h1>").append(escape(contact.getObjectName())).append("</h1>")
                .append("<div class='locationAddress'><p>").append(contact.getHTMLFormattedAddress()).append("</p></div>");
        // Each section is added only when its value is non-null and non-empty, so missing fields
        // leave no empty labels.
        if (contact.getPhone() != null && contact.getPhone().length() != 0) {
            html.append("<div class='locationPhone'><p><b>Phone:</b> <a href='tel: ")
                    .append(escape(contact.getPhone())).append("'>").append(escape(contact.getPhone())).append("</a></p></div>");
        }

        if (contact.getFax() != null && contact.getFax().length() != 0) {
            html.append("<div class='locationFax'><p><b>Fax:</b> ").append(escape(contact.getFax())).append("</p></div>");
        }

        if (contact.getHours() != null && contact.getHours().length() != 0) {
            html.append("<div class='locationHours'><p><b>Hours:</b> ").append(escape(contact.getHours())).append("</p></div>");
        }

        if (contact.getEmail() != null && contact.getEmail().length() != 0) {
            html.append("<div class='locationEmail'><p><b>Email:</b> <a href='mailto: ")
                    .append(escape(contact.getEmail())).append("'>").append(escape(contact.getEmail())).append("</a></p></div>");
        }

        if (contact.getEmail2() != null && contact.getEmail2().length() != 0) {
            html.append("<div class='locationEmail'><p><b>Other Email:</b> <a href='mailto: ")
                    .append(escape(contact.getEmail2())).append("'>").append(escape(contact.getEmail2())).append("</a></p></div>");
        }

        if (contact.getWebsite() != null && contact.getWebsite().length() != 0) {
            String websiteURL = contact.getWebsite();
            if (!websiteURL.startsWith("http")) {
                websiteURL = "http://" + contact.getWebsite();
            }
            html.append("<div class='locationWeb'><p><a href='").append(escape(websiteURL)).append("'>View Website</a></p></div>");
        }

        if (contact.getImageURL() != null && contact.getImageURL().length() != 0) {
            html.append("<p><img src='").append(escape(contact.getImageURL())).append("' width='260px'/></p>");
        }

        return html.toString();
    }

    /**
     * htmlEncode also encodes quotes, so a value cannot close the single-quoted href or src
     * attribute it sits in; null becomes "".
     */
    private static String escape(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * Default subject of email for EAContactItem objects
     *
     * @return The name of the first contact item
     */
    @Override
    public String getSubjectEmail() {
        // Reads the first item, which is the only item in the case where the share menu is shown.
        return mListData.get(0).getObjectName();
    }

    /**
     * Default subject text for EAContactItem objects
     *
     * @return The share text of the first contact item
     */
    @Override
    public String getSubjectText() {
        EAContactItem contactItem = (EAContactItem) mListData.get(0);
        return contactItem.shareFormat();
    }

    /**
     * Returns the latitude for the selected (only) contact item
     *
     * @return The latitude as a string
     */
    @Override
    public String getLatitude() {
        // Reads the first item, which is the only item in the case where the directions menu is
        // shown.
        EAContactItem contactItem = (EAContactItem) mListData.get(0);
        return String.valueOf(contactItem.getLatitude());

    }

    /**
     * Returns the longitude for the selected (only) contact item
     *
     * @return The longitude as a string
     */
    @Override
    public String getLongitude() {
        EAContactItem contactItem = (EAContactItem) mListData.get(0);
        return String.valueOf(contactItem.getLongitude());
    }

    /**
     * Returns the map marker objects for the current fragment, taken from getCurrentTraitTree.
     *
     * @return The objects to plot on the map
     */
    @Override
    public ArrayList<? extends EAObject> getMapMarkerObjects() {
        return getCurrentTraitTree();
    }

}
