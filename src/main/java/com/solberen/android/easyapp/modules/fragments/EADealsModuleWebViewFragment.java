/*
 * Renders a single deal as HTML for the inherited child web view; the lifecycle overrides only
 * delegate to the base class. toHTML builds the same markup as the deals list fragment. That is a
 * wrapper, an image/price block picked by which of those fields are non-empty, the name and
 * description, and optional disclaimer, start and end paragraphs.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EADealsItem;

public class EADealsModuleWebViewFragment extends EAChildWebViewFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the base behaviour; the class declares no fields, so there is no extra
        // state to set up or save.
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
     * @param dataObject the EAObject to be displayed.
     * @return String the HTML
     */
    @Override
    public String toHTML(EAObject dataObject) {
        // The cast requires a deals item; passing any other EAObject subtype throws
        // ClassCastException.
        EADealsItem dealItem = (EADealsItem) dataObject;
        StringBuilder htmlBuffer = new StringBuilder();

        htmlBuffer.append("<div class='dealWrapper'>");

        // Exactly one of these three branches runs when image or price is non-empty; with both
        // missing, for example a null image and an empty price, nothing is written here.
        if (dealItem.getImageURL() != null && dealItem.getImageURL().length() > 0 &&
                (dealItem.getPrice() == null || dealItem.getPrice().length() == 0)) {
            htmlBuffer.append("<div class='dealImagePriceWrapper'>");
            // Image-only markup nests two wrapper divs, while the price-only branch uses a single
            // dealPriceOnly div.
            htmlBuffer.append("<div class='dealImageOnlyWrapper'><div class='dealImageOnly'><img src='");
            htmlBuffer.append(dealItem.getImageURL());
            htmlBuffer.append("'/></div></div>");
            htmlBuffer.append("</div>");
        } else if (((dealItem.getImageURL() == null || dealItem.getImageURL().length() == 0) && dealItem.getPrice() != null &&
            dealItem.getPrice().length() > 0)) {
            htmlBuffer.append("<div class='dealImagePriceWrapper'>");
            htmlBuffer.append("<div class='dealPriceOnly'><span>");
            htmlBuffer.append(dealItem.getPrice());
            htmlBuffer.append("</span></div>");
            htmlBuffer.append("</div>");
        } else if (dealItem.getImageURL() != null && dealItem.getImageURL().length() > 0 &&
                dealItem.getPrice() != null && dealItem.getPrice().length() > 0) {
            // When both fields are set, image and price go into one shared wrapper, image first.
            htmlBuffer.append("<div class='dealImagePriceWrapper'>");
            htmlBuffer.append("<div class='dealImage'><img src='");
            htmlBuffer.append(dealItem.getImageURL());
            htmlBuffer.append("'/></div>");

            htmlBuffer.append("<div class='dealPrice'><span>");
            htmlBuffer.append(dealItem.getPrice());
            htmlBuffer.append("</span></div>");

            htmlBuffer.append("</div>");
        }

        // Name and description are appended unconditionally, whichever image/price branch ran.
        htmlBuffer.append("<div class='dealInfoWrapper'>");
        htmlBuffer.append("<h2>");
        htmlBuffer.append(dealItem.getObjectName());
        htmlBuffer.append("</h2>");
        htmlBuffer.append("<p>");
        htmlBuffer.append(dealItem.getObjectDescription());
        htmlBuffer.append("</p>");

        if (dealItem.getDisclaimerText() != null && dealItem.getDisclaimerText().length() > 0) {
            htmlBuffer.append("<p class='small'>");
            htmlBuffer.append(dealItem.getDisclaimerText());
            htmlBuffer.append("</p>");
        }

        // Written when either start field is non-empty; a date with no time produces the label and
        // the date only, with no " at ".
        if ((dealItem.getStartDate() != null && dealItem.getStartDate().length() > 0) ||
                (dealItem.getStartTime() != null && dealItem.getStartTime().length() > 0)) {
            htmlBuffer.append("<p class='small'>");
            htmlBuffer.append("This deal starts on:");

            if (dealItem.getStartDate() != null && dealItem.getStartDate().length() > 0) {
                htmlBuffer.append(dealItem.getStartDate());
            }

            if (dealItem.getStartTime() != null && dealItem.getStartTime().length() > 0) {
                htmlBuffer.append(" at ");
                htmlBuffer.append(dealItem.getStartTime());
            }

            htmlBuffer.append("</p>");
        }

        // Mirrors the start paragraph for the end date and time; each paragraph is independent, so
        // a deal may show one, both or neither.
        if ((dealItem.getEndDate() != null && dealItem.getEndDate().length() > 0) ||
                (dealItem.getEndTime() != null && dealItem.getEndTime().length() > 0)) {
            htmlBuffer.append("<p class='small'>");
            htmlBuffer.append("This deal ends on:");

            if (dealItem.getEndDate() != null && dealItem.getEndDate().length() > 0) {
                htmlBuffer.append(dealItem.getEndDate());
            }

            if (dealItem.getEndTime() != null && dealItem.getEndTime().length() > 0) {
                htmlBuffer.append(" at ");
                htmlBuffer.append(dealItem.getEndTime());
            }

            htmlBuffer.append("</p>");
        }

        return htmlBuffer.toString();
    }

}
