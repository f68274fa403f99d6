package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The store module's data as the store pages read it: the store server's base URL, and the
 * products of the pages as children (EABinnysStoreProductItem).
 */
public class EABinnysStoreModule extends EAWidget {
    private String apiUrl;

    public String getApiUrl() {
        return apiUrl;
    }
}
