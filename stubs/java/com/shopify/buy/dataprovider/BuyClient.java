/*
 * Stand-in for the Shopify Buy SDK 2.x (not served); see the class comment below.
 */
package com.shopify.buy.dataprovider;

import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.CustomerToken;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ShippingRate;

import java.util.List;

/**
 * Stand-in for the Shopify Buy SDK 2.x (not served): the calls of its client that the app makes.
 * Each runs off the main thread and answers its callback on the main thread.
 */
public interface BuyClient {
    void setCustomerToken(CustomerToken customerToken);

    /** One page (from 1) of the products published to the app. */
    void getProducts(int page, Callback<List<Product>> callback);

    void getProduct(Long productId, Callback<Product> callback);

    void createCheckout(Checkout checkout, Callback<Checkout> callback);

    void getCheckout(String checkoutToken, Callback<Checkout> callback);

    void updateCheckout(Checkout checkout, Callback<Checkout> callback);

    void getShippingRates(String checkoutToken, Callback<List<ShippingRate>> callback);

    /** Hands the card to the shop's card vault; the token pays for the checkout. */
    void storeCreditCard(CreditCard card, String checkoutToken, Callback<PaymentToken> callback);

    /**
     * Completes the checkout with the payment. The checkout that answers has an order once the
     * payment is taken.
     */
    void completeCheckout(PaymentToken paymentToken, String checkoutToken, Callback<Checkout> callback);
}
