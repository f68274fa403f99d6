/*
 * Renders one contact record as HTML for the inherited web view and adds share and directions
 * entries to the options menu. toHTML casts the object to a contact item and writes a heading and
 * an address block. It then writes one block for each non-empty optional field, in a fixed order:
 * phone, fax, hours, two emails, website, image. The two listener fields are passed to the menu
 * items created in addOptionsMenuItems. The handler methods at the end answer them by reading the
 * inherited mWebViewData, so they reflect whichever object the fragment currently shows.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.menuitems.EADirectionsMenuItem;
import com.solberen.android.easyapp.base.menuitems.ShareMenuItem;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAContactItem;

public class EAContactModuleWebViewFragment extends EAChildWebViewFragment implements
        ShareMenuItem.ShareMenuClickListener.ShareMenuItemOnMenuItemClickHandler, EADirectionsMenuItem.DirectionsMenuClickListener.DirectionsMenuItemOnMenuItemClickHandler {

    /**
     * The fragment is passed in both constructor slots; as the share handler it supplies
     * getSubjectEmail and getSubjectText.
     */
    private ShareMenuItem.ShareMenuClickListener shareMenuClickListener = new ShareMenuItem.ShareMenuClickListener(
            this, this);
    /**
     * Same pattern for directions: this fragment, as handler, supplies the coordinates through
     * getLatitude and getLongitude.
     */
    private EADirectionsMenuItem.DirectionsMenuClickListener directionsMenuClickListener = new EADirectionsMenuItem.DirectionsMenuClickListener(
            this, this);

    /**
     * Implement to setup the fragment before anything is loaded.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Converts the EAObject into formatted HTML for use in a WebView. Add more tags here as
     * needed to properly display the object.
     *
     * @param dataObject
     * @return String
     */
    @Override
    public String toHTML(EAObject dataObject) {
        EAContactItem contactItem = (EAContactItem) dataObject;
        StringBuilder htmlBuffer = new StringBuilder();

        htmlBuffer.append("<h1>")
                .append(escape(contactItem.getObjectName()))
                .append("</h1>");

        // The address block is written unconditionally, so even a contact with no optional fields
        // shows a heading and an address div.
        htmlBuffer.append("<div class='locationAddress'><p>")
                .append(contactItem.getHTMLFormattedAddress())
                .append("</p></div>");

        // Every optional field uses this guard: null and an empty string both skip the block
        // entirely rather than printing an empty label.
        if (contactItem.getPhone() != null && contactItem.getPhone().length() != 0) {
            // The number is used twice, as the tel link target and as the visible text, and each
            // use passes through escape.
            htmlBuffer.append("<div class='locationPhone'><p><b>Phone:</b> <a href='tel: ")
                    .append(escape(contactItem.getPhone()))
                    .append("'>")
                    .append(escape(contactItem.getPhone()))
                    .append("</a></p></div>");
        }

        if (contactItem.getFax() != null && contactItem.getFax().length() != 0) {
            htmlBuffer.append("<div class='locationFax'><p><b>Fax:</b> ")
                    .append(escape(contactItem.getFax()))
                    .append("</p></div>");
        }

        if (contactItem.getHours() != null && contactItem.getHours().length() != 0) {
            htmlBuffer.append("<div class='locationHours'><p><b>Hours:</b> ")
                    .append(escape(contactItem.getHours()))
                    .append("</p></div>");
        }

        if (contactItem.getEmail() != null && contactItem.getEmail().length() != 0) {
            htmlBuffer.append("<div class='locationEmail'><p><b>Email:</b> <a href='mailto: ")
                    .append(escape(contactItem.getEmail()))
                    .append("'>")
                    .append(escape(contactItem.getEmail()))
                    .append("</a></p></div>");
        }

        // The second address reuses the locationEmail class, so both email rows share styling and
        // differ only in their label.
        if (contactItem.getEmail2() != null && contactItem.getEmail2().length() != 0) {
            htmlBuffer.append("<div class='locationEmail'><p><b>Other Email:</b> <a href='mailto: ")
                    .append(escape(contactItem.getEmail2()))
                    .append("'>")
                    .append(escape(contactItem.getEmail2()))
                    .append("</a></p></div>");
        }

        if (contactItem.getWebsite() != null && contactItem.getWebsite().length() != 0) {
            String url = contactItem.getWebsite();
            if (url.startsWith("http") == false) {
                url = "http://" + contactItem.getWebsite();
            }
            htmlBuffer.append("<div class='locationWeb'><p><a href='")
                    .append(escape(url))
                    .append("'>View Website</a></p></div>");
        }

        if (contactItem.getImageURL() != null && contactItem.getImageURL().length() != 0) {
            htmlBuffer.append("<p><img src='")
                    .append(escape(contactItem.getImageURL()))
                    .append("' width='260px'/></p>");
        }

        return htmlBuffer.toString();
    }

    /**
     * htmlEncode also encodes quotes, so a value cannot close the single-quoted href or src
     * attribute it sits in; null becomes "".
     */
    private static String escape(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int backgroundColor) {
        // The base items are added first, then share and directions, which fixes their order of
        // insertion into the menu.
        super.addOptionsMenuItems(menu, backgroundColor);
        // Neither item is kept in a field; each gets the menu, the activity and its listener
        // through its constructor.
        new ShareMenuItem(backgroundColor, getActivity(), shareMenuClickListener, menu);
        new EADirectionsMenuItem(backgroundColor, getActivity(), directionsMenuClickListener, menu);
    }

    /* MENU CLICK HANDLERS */

    /**
     * Returns the subject for a shared email.
     */
    @Override
    public String getSubjectEmail() {
        // Reads the inherited mWebViewData instead of a parameter, so the subject is the name of
        // the object currently shown.
        return mWebViewData.getObjectName();
    }

    /**
     * Returns the text to be shared.
     */
    @Override
    public String getSubjectText() {
        // The cast assumes the shown object is a contact item; its shareFormat supplies the shared
        // body text.
        return ((EAContactItem) mWebViewData).shareFormat();
    }

    @Override
    public String getLatitude() {
        return String.valueOf(((EAContactItem) mWebViewData).getLatitude());
    }

    @Override
    public String getLongitude() {
        return String.valueOf(((EAContactItem) mWebViewData).getLongitude());
    }

}
