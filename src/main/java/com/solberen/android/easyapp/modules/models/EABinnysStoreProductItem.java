package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A product of the store pages: objectID is the product id, objectName its title,
 * objectDescription its unit (bottle size); the page (wine, spirits, beer, extras) and the
 * barcode that a scan finds it by.
 */
public class EABinnysStoreProductItem extends EAObject {
    private String category;
    private String barcode;

    public String getCategory() {
        return category;
    }

    public String getBarcode() {
        return barcode;
    }
}
