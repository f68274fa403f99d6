package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A dish of the Menu module.
 */
public class EAMenuItem extends EAObject {
    private String price;

    public String getPrice() {
        return price;
    }
}
