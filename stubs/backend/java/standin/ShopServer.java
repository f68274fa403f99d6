/*
 * Stand-in for a Shopify shop's checkout API and card vault (the shop cannot be had here), for the
 * app's Buy client stand-in. It publishes the products of data/shop/products.json, keeps the
 * checkouts it is sent and works out their lines, shipping rates (data/shop/shipping_rates.json,
 * delivery days counted from today) and totals, taxed at the rate of data/shop/shop.json. The
 * vault takes a card whose number passes the Luhn check and whose date and code are sound;
 * completing a checkout with a card that shop.json declines fails. The stand-in takes no payment,
 * so completing a checkout answers unpaid (HTTP 402, no order); only a test may mark it paid
 * (setPaid), after which completing it answers with its order.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ShopServer implements StandInBackend.Handler {
    private static final String[] ADDRESS_FIELDS = {"first_name", "last_name", "address1", "address2", "city", "province", "zip", "country", "phone"};

    private final StandInBackend mBackend;
    private final Map<String, JsonObject> mCheckouts = new HashMap<>();
    private final Map<String, String> mVault = new HashMap<>();
    private final Set<String> mPaid = new HashSet<>();
    private String mLastCheckoutToken;
    private int mOrders;

    ShopServer(StandInBackend backend) {
        mBackend = backend;
    }

    /** Marks the checkout paid, as the shop's payment gateway would. Tests only. */
    public synchronized void setPaid(String checkoutToken) {
        mPaid.add(checkoutToken);
    }

    public synchronized String getLastCheckoutToken() {
        return mLastCheckoutToken;
    }

    @Override
    public synchronized StandInBackend.Answer handle(String method, String path, String query, String body) throws IOException {
        if (method.equals("GET") && path.matches("/api/apps/[^/]+/product_listings\\.json")) {
            return products(query);
        }
        if (method.equals("POST") && path.equals("/sessions")) {
            return storeCard(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("credit_card"));
        }
        if (method.equals("POST") && path.equals("/anywhere/checkouts.json")) {
            return createCheckout(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("checkout"));
        }
        if (!path.startsWith("/anywhere/checkouts/")) {
            return null;
        }
        String[] parts = path.substring("/anywhere/checkouts/".length()).split("/");
        JsonObject checkout = mCheckouts.get(parts[0].replace(".json", ""));
        if (checkout == null) {
            return error(404, "checkout", "not found");
        }
        if (parts.length == 1 && method.equals("GET")) {
            return answer("checkout", render(checkout));
        } else if (parts.length == 1 && method.equals("PUT")) {
            return updateCheckout(checkout, JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("checkout"));
        } else if (parts.length == 2 && parts[1].equals("shipping_rates.json") && method.equals("GET")) {
            return shippingRates(checkout);
        } else if (parts.length == 2 && parts[1].equals("complete.json") && method.equals("POST")) {
            return complete(checkout, JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("payment_token"));
        }
        return null;
    }

    private StandInBackend.Answer products(String query) throws IOException {
        JsonArray products = data("products.json").getAsJsonArray();
        JsonArray listed = new JsonArray();
        String ids = query != null && query.startsWith("product_ids=") ? "," + query.substring("product_ids=".length()) + "," : null;
        for (JsonElement product : products) {
            if (ids == null || ids.contains("," + product.getAsJsonObject().get("product_id").getAsString() + ",")) {
                listed.add(product);
            }
        }
        // One page holds every product.
        return answer("product_listings", query != null && query.matches("page=([2-9]|\\d\\d+)") ? new JsonArray() : listed);
    }

    /**
     * Only the line items of a new checkout are kept; any email or addresses sent with them are
     * dropped. Shopify's checkout API also takes those on creation, but this stub takes them only
     * through the later PUT that updateCheckout handles.
     */
    private StandInBackend.Answer createCheckout(JsonObject sent) throws IOException {
        JsonArray lines = new JsonArray();
        for (JsonElement element : sent.getAsJsonArray("line_items")) {
            JsonObject line = element.getAsJsonObject();
            if (variant(line.get("variant_id").getAsLong()) == null || line.get("quantity").getAsLong() < 1) {
                return error(422, "line_items", "unknown variant or no quantity");
            }
            JsonObject kept = new JsonObject();
            kept.add("variant_id", line.get("variant_id"));
            kept.add("quantity", line.get("quantity"));
            lines.add(kept);
        }
        JsonObject checkout = new JsonObject();
        checkout.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        checkout.add("line_items", lines);
        mCheckouts.put(checkout.get("token").getAsString(), checkout);
        mLastCheckoutToken = checkout.get("token").getAsString();
        return answer("checkout", render(checkout));
    }

    /** Takes the email and addresses sent; a new shipping address drops the shipping rate. */
    private StandInBackend.Answer updateCheckout(JsonObject checkout, JsonObject sent) throws IOException {
        if (checkout.has("completed")) {
            return error(422, "checkout", "already completed");
        }
        if (sent.has("email")) {
            checkout.add("email", sent.get("email"));
        }
        if (sent.has("billing_address")) {
            checkout.add("billing_address", address(sent.getAsJsonObject("billing_address")));
        }
        boolean newAddress = false;
        if (sent.has("shipping_address")) {
            JsonObject address = address(sent.getAsJsonObject("shipping_address"));
            newAddress = !address.equals(checkout.get("shipping_address"));
            checkout.add("shipping_address", address);
        }
        if (newAddress) {
            checkout.remove("shipping_rate_id");
        } else if (sent.has("shipping_rate") && checkout.has("shipping_address")) {
            String id = sent.getAsJsonObject("shipping_rate").get("id").getAsString();
            if (rate(id) == null) {
                return error(422, "shipping_rate", "unknown");
            }
            checkout.addProperty("shipping_rate_id", id);
        }
        return answer("checkout", render(checkout));
    }

    private StandInBackend.Answer shippingRates(JsonObject checkout) throws IOException {
        if (!checkout.has("shipping_address")) {
            return error(412, "shipping_address", "required");
        }
        JsonArray rates = new JsonArray();
        if (requiresShipping(checkout)) {
            for (JsonElement rate : data("shipping_rates.json").getAsJsonArray()) {
                rates.add(rate(rate.getAsJsonObject().get("id").getAsString()));
            }
        }
        return answer("shipping_rates", rates);
    }

    private StandInBackend.Answer complete(JsonObject checkout, JsonObject paymentToken) throws IOException {
        if (!checkout.has("completed")) {
            String card = paymentToken.has("session_id") ? mVault.get(paymentToken.get("session_id").getAsString()) : null;
            if (card == null) {
                return error(422, "payment_token", "no card");
            }
            for (JsonElement declined : data("shop.json").getAsJsonObject().getAsJsonArray("declined_cards")) {
                if (declined.getAsString().equals(card)) {
                    return error(422, "credit_card", "declined");
                }
            }
            if (!checkout.has("email") || !checkout.has("billing_address")
                    || requiresShipping(checkout) && !checkout.has("shipping_rate_id")) {
                return error(422, "checkout", "email, billing address or shipping missing");
            }
            checkout.addProperty("completed", true);
        }
        String token = checkout.get("token").getAsString();
        if (!mPaid.contains(token)) {
            return error(402, "payment", "not paid");
        }
        if (!checkout.has("order")) {
            JsonObject order = new JsonObject();
            order.addProperty("name", "#" + (data("shop.json").getAsJsonObject().get("first_order_number").getAsInt() + mOrders++));
            checkout.add("order", order);
        }
        return answer("checkout", render(checkout));
    }

    private StandInBackend.Answer storeCard(JsonObject card) {
        String number = string(card, "number").replaceAll("[ -]", "");
        String cvv = string(card, "verification_value");
        int month = number(string(card, "month"));
        int year = number(string(card, "year"));
        year = year < 100 ? year + 2000 : year;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        boolean current = year > today.getYear() || year == today.getYear() && month >= today.getMonthValue();
        if (!luhn(number) || month < 1 || month > 12 || !current || !cvv.matches("\\d{3,4}")) {
            return error(422, "credit_card", "invalid");
        }
        String session = "vault-" + (mVault.size() + 1);
        mVault.put(session, number);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", session);
        return new StandInBackend.Answer(200, answer.toString());
    }

    /** The checkout as the shop shows it: lines, addresses, rate and totals worked out. */
    private JsonObject render(JsonObject checkout) throws IOException {
        JsonObject shown = new JsonObject();
        for (String key : new String[]{"token", "email", "billing_address", "shipping_address", "order"}) {
            if (checkout.has(key)) {
                shown.add(key, checkout.get(key));
            }
        }
        BigDecimal taxRate = new BigDecimal(data("shop.json").getAsJsonObject().get("tax_rate").getAsString());
        BigDecimal subtotal = BigDecimal.ZERO;
        BigDecimal taxable = BigDecimal.ZERO;
        JsonArray lines = new JsonArray();
        for (JsonElement element : checkout.getAsJsonArray("line_items")) {
            JsonObject kept = element.getAsJsonObject();
            long variantId = kept.get("variant_id").getAsLong();
            JsonObject product = product(variantId);
            JsonObject variant = variant(variantId);
            BigDecimal amount = new BigDecimal(variant.get("price").getAsString()).multiply(new BigDecimal(kept.get("quantity").getAsLong()));
            subtotal = subtotal.add(amount);
            if (variant.get("taxable").getAsBoolean()) {
                taxable = taxable.add(amount);
            }
            JsonObject line = new JsonObject();
            line.addProperty("variant_id", variantId);
            line.addProperty("product_id", product.get("product_id").getAsString());
            line.add("title", product.get("title"));
            line.add("variant_title", variant.get("title"));
            line.add("price", variant.get("price"));
            line.add("quantity", kept.get("quantity"));
            line.add("requires_shipping", variant.get("requires_shipping"));
            lines.add(line);
        }
        shown.add("line_items", lines);
        BigDecimal tax = taxable.multiply(taxRate).setScale(2, RoundingMode.HALF_EVEN);
        BigDecimal total = subtotal.add(tax);
        if (checkout.has("shipping_rate_id")) {
            JsonObject rate = rate(checkout.get("shipping_rate_id").getAsString());
            shown.add("shipping_rate", rate);
            total = total.add(new BigDecimal(rate.get("price").getAsString()));
        }
        shown.addProperty("requires_shipping", requiresShipping(checkout));
        shown.addProperty("subtotal_price", subtotal.setScale(2, RoundingMode.HALF_EVEN).toPlainString());
        shown.addProperty("total_tax", tax.toPlainString());
        shown.addProperty("total_price", total.setScale(2, RoundingMode.HALF_EVEN).toPlainString());
        return shown;
    }

    private boolean requiresShipping(JsonObject checkout) throws IOException {
        for (JsonElement line : checkout.getAsJsonArray("line_items")) {
            if (variant(line.getAsJsonObject().get("variant_id").getAsLong()).get("requires_shipping").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The rate as sent: its delivery days as seconds since the epoch, one when the days agree. */
    private JsonObject rate(String id) throws IOException {
        for (JsonElement element : data("shipping_rates.json").getAsJsonArray()) {
            JsonObject rate = element.getAsJsonObject();
            if (rate.get("id").getAsString().equals(id)) {
                JsonObject sent = new JsonObject();
                sent.add("id", rate.get("id"));
                sent.add("title", rate.get("title"));
                sent.add("price", rate.get("price"));
                if (rate.has("min_days")) {
                    JsonArray range = new JsonArray();
                    range.add(deliveryDay(rate.get("min_days").getAsInt()));
                    if (rate.get("max_days").getAsInt() != rate.get("min_days").getAsInt()) {
                        range.add(deliveryDay(rate.get("max_days").getAsInt()));
                    }
                    sent.add("delivery_range", range);
                }
                return sent;
            }
        }
        return null;
    }

    private static long deliveryDay(int days) {
        return LocalDate.now().plus(days, ChronoUnit.DAYS).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private JsonObject product(long variantId) throws IOException {
        for (JsonElement product : data("products.json").getAsJsonArray()) {
            for (JsonElement variant : product.getAsJsonObject().getAsJsonArray("variants")) {
                if (variant.getAsJsonObject().get("id").getAsLong() == variantId) {
                    return product.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject variant(long variantId) throws IOException {
        JsonObject product = product(variantId);
        if (product != null) {
            for (JsonElement variant : product.getAsJsonArray("variants")) {
                if (variant.getAsJsonObject().get("id").getAsLong() == variantId) {
                    return variant.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The address fields kept, with the province code worked out as Shopify does for US states. */
    private static JsonObject address(JsonObject sent) {
        JsonObject address = new JsonObject();
        for (String field : ADDRESS_FIELDS) {
            address.addProperty(field, string(sent, field));
        }
        String province = string(sent, "province");
        // This stub only upper-cases a two-letter province, so a full name such as "Illinois" is
        // copied unchanged as the code. Shopify gives the two-letter code ("IL") for a US state's
        // full name.
        address.addProperty("province_code", province.length() == 2 ? province.toUpperCase() : province);
        return address;
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    private static String string(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString().trim() : "";
    }

    private static int number(String value) {
        return value.matches("\\d{1,4}") ? Integer.parseInt(value) : -1;
    }

    private JsonElement data(String file) throws IOException {
        return JsonParser.parseString(mBackend.readData("shop/" + file));
    }

    private static StandInBackend.Answer answer(String name, JsonElement value) {
        JsonObject body = new JsonObject();
        body.add(name, value);
        return new StandInBackend.Answer(200, body.toString());
    }

    private static StandInBackend.Answer error(int status, String field, String message) {
        JsonObject errors = new JsonObject();
        errors.addProperty(field, message);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new StandInBackend.Answer(status, body.toString());
    }
}
