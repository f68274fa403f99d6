/*
 * Stand-in for the Shopify Buy SDK 2.x (not served); see the class comment below.
 */
package com.shopify.buy.dataprovider;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.CustomerToken;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ShippingRate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Shopify Buy SDK 2.x (not served): its client over the shop's checkout API, as
 * plain JSON requests. The shop keeps the checkout and works out its lines, rates and totals.
 */
final class BuyClientDefault implements BuyClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Type PRODUCTS = new TypeToken<List<Product>>() {}.getType();
    private static final Type SHIPPING_RATES = new TypeToken<List<ShippingRate>>() {}.getType();

    private final Gson mGson = new Gson();
    private final String mBaseUrl;
    private final String mApiKey;
    private final String mAppId;
    private CustomerToken mCustomerToken;

    BuyClientDefault(String baseUrl, String apiKey, String appId) {
        mBaseUrl = baseUrl;
        mApiKey = apiKey;
        mAppId = appId;
    }

    @Override
    public void setCustomerToken(CustomerToken customerToken) {
        mCustomerToken = customerToken;
    }

    @Override
    public void getProducts(int page, Callback<List<Product>> callback) {
        request("GET", "/api/apps/" + mAppId + "/product_listings.json?page=" + page, null, callback,
                answer -> mGson.<List<Product>>fromJson(answer.get("product_listings"), PRODUCTS));
    }

    @Override
    public void getProduct(Long productId, Callback<Product> callback) {
        request("GET", "/api/apps/" + mAppId + "/product_listings.json?product_ids=" + productId, null, callback, answer -> {
            List<Product> products = mGson.fromJson(answer.get("product_listings"), PRODUCTS);
            if (products.isEmpty()) {
                throw new IOException("No product " + productId);
            }
            return products.get(0);
        });
    }

    @Override
    public void createCheckout(Checkout checkout, Callback<Checkout> callback) {
        request("POST", "/anywhere/checkouts.json", wrap("checkout", checkout), callback, this::readCheckout);
    }

    @Override
    public void getCheckout(String checkoutToken, Callback<Checkout> callback) {
        request("GET", "/anywhere/checkouts/" + checkoutToken + ".json", null, callback, this::readCheckout);
    }

    @Override
    public void updateCheckout(Checkout checkout, Callback<Checkout> callback) {
        request("PUT", "/anywhere/checkouts/" + checkout.getToken() + ".json", wrap("checkout", checkout), callback, this::readCheckout);
    }

    @Override
    public void getShippingRates(String checkoutToken, Callback<List<ShippingRate>> callback) {
        request("GET", "/anywhere/checkouts/" + checkoutToken + "/shipping_rates.json", null, callback,
                answer -> mGson.<List<ShippingRate>>fromJson(answer.get("shipping_rates"), SHIPPING_RATES));
    }

    @Override
    public void storeCreditCard(CreditCard card, String checkoutToken, Callback<PaymentToken> callback) {
        request("POST", "/sessions", wrap("credit_card", card), callback,
                answer -> new PaymentToken(answer.get("id").getAsString()));
    }

    @Override
    public void completeCheckout(PaymentToken paymentToken, String checkoutToken, Callback<Checkout> callback) {
        // As the SDK since 2.0.2, a missing token is sent empty and the shop refuses it.
        JsonObject body = new JsonObject();
        body.add("payment_token", paymentToken == null ? new JsonObject() : mGson.toJsonTree(paymentToken));
        request("POST", "/anywhere/checkouts/" + checkoutToken + "/complete.json", body, callback, this::readCheckout);
    }

    private Checkout readCheckout(JsonObject answer) {
        return mGson.fromJson(answer.get("checkout"), Checkout.class);
    }

    private JsonObject wrap(String name, Object value) {
        JsonObject body = new JsonObject();
        body.add(name, mGson.toJsonTree(value));
        return body;
    }

    private interface Reader<T> {
        T read(JsonObject answer) throws IOException;
    }

    private <T> void request(final String method, final String path, final JsonElement body, final Callback<T> callback, final Reader<T> reader) {
        EXECUTOR.execute(() -> {
            T result = null;
            BuyClientError error = null;
            try {
                result = reader.read(JsonParser.parseString(send(method, path, body)).getAsJsonObject());
            } catch (BuyClientError e) {
                error = e;
            } catch (IOException | RuntimeException e) {
                error = new BuyClientError(method + " " + path + ": " + e, null);
            }
            final T answer = result;
            final BuyClientError failure = error;
            MAIN.post(() -> {
                if (failure == null) {
                    callback.success(answer);
                } else {
                    callback.failure(failure);
                }
            });
        });
    }

    private String send(String method, String path, JsonElement body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(mApiKey.getBytes("UTF-8"), Base64.NO_WRAP));
            if (mCustomerToken != null && mCustomerToken.getAccessToken() != null) {
                connection.setRequestProperty("X-Shopify-Customer-Access-Token", mCustomerToken.getAccessToken());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(mGson.toJson(body).getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new BuyClientError("HTTP " + status + " from " + method + " " + path, read(connection.getErrorStream()));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            content.write(buffer, 0, n);
        }
        in.close();
        return content.toString("UTF-8");
    }
}
