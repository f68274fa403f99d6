/*
 * Holds a deal as read-only values: its price, its disclaimer, and the start and end of the offer.
 * The dates and times are kept as text and are never parsed here.
 */
package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A deal: its price, terms and when it runs.
 */
public class EADealsItem extends EAObject {
    /**
     * Kept as text rather than a number, so it is shown exactly as received.
     */
    private String price;
    private String disclaimerText;
    private String startDate;
    private String startTime;
    private String endDate;
    private String endTime;

    public String getPrice() {
        return price;
    }

    public String getDisclaimerText() {
        return disclaimerText;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        return endTime;
    }
}
