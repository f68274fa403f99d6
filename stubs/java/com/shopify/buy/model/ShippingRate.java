/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): a way to ship a checkout, with its price and delivery days.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShippingRate {
    private String id;
    private String title;
    private String price;
    /** Seconds since the epoch: the first and the last day of delivery, or the one day. */
    @SerializedName("delivery_range")
    private List<Long> deliveryRange;

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    /** Null when the shop gives no delivery days. */
    public List<Date> getDeliveryRangeDates() {
        if (deliveryRange == null) {
            return null;
        }
        List<Date> dates = new ArrayList<>();
        for (Long seconds : deliveryRange) {
            dates.add(new Date(seconds * 1000));
        }
        return dates;
    }
}
