/*
 * One cart line as a plain data holder. The id, title, unit and image URL are fixed by the
 * constructor, while quantity, sale flag, prices and availability are set afterwards. Gson fills
 * private fields by reflection under their field names, so renaming a field changes the stored
 * JSON keys.
 */
package com.solberen.android.easyapp.base.fragments.helpers;

import java.math.BigDecimal;

/**
 * A line of the store's cart, kept with Gson in the "binnysCart" preference (a map from product
 * id to line).
 */
public class BinnysProduct {
    private int productId;
    private int quantity;
    private String title;
    private String unit;
    private String productImageUrl;
    private boolean isOnSale;
    /**
     * BigDecimal keeps amounts exact; both price and salePrice stay null until their setters are
     * called.
     */
    private BigDecimal price;
    private BigDecimal salePrice;
    private String availability;

    public BinnysProduct(int productId, String title, String unit, String productImageUrl, int quantity) {
        this.productId = productId;
        this.title = title;
        this.unit = unit;
        this.productImageUrl = productImageUrl;
        this.quantity = quantity;
    }

    public int getProductId() {
        return productId;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Accepts any int with no check, including zero or a negative value.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit() {
        return unit;
    }

    public String getProductImageUrl() {
        return productImageUrl;
    }

    public boolean getIsOnSale() {
        return isOnSale;
    }

    public void setIsOnSale(boolean isOnSale) {
        this.isOnSale = isOnSale;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(BigDecimal salePrice) {
        this.salePrice = salePrice;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }
}
