/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): a checkout, which the shop keeps and prices.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Checkout {
    private String token;
    private String email;
    @SerializedName("line_items")
    private List<LineItem> lineItems;
    @SerializedName("billing_address")
    private Address billingAddress;
    @SerializedName("shipping_address")
    private Address shippingAddress;
    @SerializedName("shipping_rate")
    private ShippingRate shippingRate;
    @SerializedName("subtotal_price")
    private String subtotalPrice;
    @SerializedName("total_tax")
    private String totalTax;
    @SerializedName("total_price")
    private String totalPrice;
    private Discount discount;
    private Order order;

    /** A new checkout of the cart's lines, for BuyClient.createCheckout. */
    public Checkout(Cart cart) {
        lineItems = cart.copyLineItems();
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public ShippingRate getShippingRate() {
        return shippingRate;
    }

    public void setShippingRate(ShippingRate shippingRate) {
        this.shippingRate = shippingRate;
    }

    public String getSubtotalPrice() {
        return subtotalPrice;
    }

    public String getTotalTax() {
        return totalTax;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public Discount getDiscount() {
        return discount;
    }

    /** The order, once the checkout is completed and paid; null before. */
    public Order getOrder() {
        return order;
    }
}
