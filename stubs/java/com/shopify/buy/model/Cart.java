/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): the cart: product variants and how many of each, in the order first added.
 */
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

public class Cart {
    private final List<LineItem> mLineItems = new ArrayList<>();

    /** Adds one of the variant. */
    public void addVariant(ProductVariant variant) {
        for (LineItem line : mLineItems) {
            if (line.getVariantId().equals(variant.getId())) {
                line.addOne();
                return;
            }
        }
        mLineItems.add(new LineItem(variant.getId()));
    }

    /** The number of items: the quantities added up. */
    public int getSize() {
        int size = 0;
        for (LineItem line : mLineItems) {
            size += line.getQuantity();
        }
        return size;
    }

    public void clear() {
        mLineItems.clear();
    }

    List<LineItem> copyLineItems() {
        List<LineItem> copy = new ArrayList<>();
        for (LineItem line : mLineItems) {
            copy.add(new LineItem(line));
        }
        return copy;
    }
}
