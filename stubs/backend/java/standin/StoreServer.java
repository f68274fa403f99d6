/*
 * Stand-in for the store's server (the user, location, product and checkout calls of the "2669"
 * app), which cannot be had here. Part of StandInBackend; it works from the data files under
 * stubs/backend/data/store (stores, users, products, store events) and from what it is sent:
 * ages are computed from the date of birth, saved users are kept in memory and can be fetched
 * again, stores are sorted by distance, prices and totals are worked out per store. Any prefix
 * before the paths is accepted (the app's apiUrl ends in /store-server).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class StoreServer implements StandInBackend.Handler {
    private final StandInBackend mBackend;
    private JSONArray mStores;
    private JSONArray mProducts;
    private JSONObject mEvents;
    /** The users of the data file and those saved since; each holds its password and token. */
    private final List<JSONObject> mUsers = new ArrayList<>();

    public StoreServer(StandInBackend backend) {
        mBackend = backend;
    }

    @Override
    public synchronized StandInBackend.Answer handle(String method, String path, String query, String body) throws IOException {
        int at = path.indexOf("/user/");
        at = at < 0 ? path.indexOf("/locations/") : at;
        at = at < 0 ? path.indexOf("/products/") : at;
        at = at < 0 ? path.indexOf("/checkout/") : at;
        if (at < 0 || !method.equals("POST")) {
            return null;
        }
        try {
            load();
            JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
            switch (path.substring(at)) {
                case "/user/checkAge": return checkAge(request);
                case "/user/saveUser": return saveUser(request);
                case "/user/login": return login(request);
                case "/user/getUser": return getUser(request);
                case "/user/getUserByCardNumber": return getUserByCardNumber(request);
                case "/locations/getNearbyLocations": return nearbyLocations(request);
                case "/locations/getStoreEvents": return storeEvents(request);
                case "/products/getMultipleAvailabilitiesAndDetails": return availabilities(request);
                case "/checkout/calculateCartTotals": return cartTotals(request);
                default: return error(404, "Not found");
            }
        } catch (JSONException | RuntimeException e) {
            return error(400, "Bad request: " + e.getMessage());
        }
    }

    private void load() throws IOException, JSONException {
        if (mStores == null) {
            mStores = new JSONArray(mBackend.readData("store/stores.json"));
            mProducts = new JSONArray(mBackend.readData("store/products.json"));
            mEvents = new JSONObject(mBackend.readData("store/events.json"));
            JSONArray users = new JSONArray(mBackend.readData("store/users.json"));
            for (int i = 0; i < users.length(); i++) {
                mUsers.add(users.getJSONObject(i));
            }
        }
    }

    private static StandInBackend.Answer ok(JSONObject body) {
        return new StandInBackend.Answer(200, body.toString());
    }

    private static StandInBackend.Answer error(int status, String message) {
        try {
            return new StandInBackend.Answer(status, new JSONObject().put("status", status).put("message", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int age(String month, String day, String year) {
        LocalDate birth = LocalDate.of(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()), Integer.parseInt(day.trim()));
        return Period.between(birth, LocalDate.now()).getYears();
    }

    private StandInBackend.Answer checkAge(JSONObject request) throws JSONException {
        String[] dob = request.getString("dob").split("/");
        return ok(new JSONObject().put("age", age(dob[0], dob[1], dob[2])));
    }

    private JSONObject findUser(String key, Object value) {
        for (JSONObject user : mUsers) {
            if (!user.isNull(key) && String.valueOf(user.opt(key)).equalsIgnoreCase(String.valueOf(value))) {
                return user;
            }
        }
        return null;
    }

    /** The user as the app sees it: without the password. */
    private static JSONObject shown(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    private StandInBackend.Answer saveUser(JSONObject request) throws JSONException {
        JSONObject sent = request.getJSONObject("user");
        String email = sent.getString("emailAddress").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(400, "Please enter a valid e-mail address.");
        }
        if (age(sent.getString("month"), sent.getString("day"), sent.getString("year")) < 21) {
            return error(400, "You must be 21 or older to have an account.");
        }
        JSONObject user;
        if ("update".equals(request.optString("action"))) {
            user = findUser("emailAddress", request.getString("userName"));
            if (user == null || !user.getString("token").equals(request.optString("token"))) {
                return error(400, "Your session has ended. Please log in again.");
            }
            JSONObject other = findUser("emailAddress", email);
            if (other != null && other != user) {
                return error(400, "An account with this e-mail address already exists.");
            }
        } else {
            JSONObject byEmail = findUser("emailAddress", email);
            boolean completingCard = !sent.isNull("cardNumber") && sent.has("cardNumber")
                    && findUser("cardNumber", sent.get("cardNumber")) != null;
            if (byEmail != null) {
                return error(400, "An account with this e-mail address already exists.");
            }
            if (!completingCard && request.optString("password").trim().isEmpty()) {
                return error(400, "Please enter a password.");
            }
            user = completingCard ? findUser("cardNumber", sent.get("cardNumber")) : new JSONObject();
            if (!completingCard) {
                user.put("id", 500000 + mUsers.size());
                mUsers.add(user);
            }
            user.put("token", UUID.randomUUID().toString());
            if (!request.optString("password").isEmpty()) {
                user.put("password", request.getString("password"));
            }
        }
        JSONObject address = user.optJSONObject("address") == null ? new JSONObject() : user.getJSONObject("address");
        JSONObject sentAddress = sent.getJSONObject("address");
        for (Iterator<String> keys = sentAddress.keys(); keys.hasNext(); ) {
            String key = keys.next();
            address.put(key, sentAddress.get(key));
        }
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            user.put(key, sent.get(key));
        }
        user.put("emailAddress", email).put("address", address);
        if (user.isNull("cardNumber")) {
            user.put("cardNumber", 4100000000L + user.getLong("id"));
        }
        return ok(new JSONObject().put("user", shown(user)));
    }

    private StandInBackend.Answer login(JSONObject request) throws JSONException {
        JSONObject user = findUser("emailAddress", request.getString("userName").trim());
        if (user == null || !request.getString("password").equals(user.optString("password", null))) {
            return error(400, "The e-mail address or password is wrong.");
        }
        user.put("token", UUID.randomUUID().toString());
        return ok(new JSONObject().put("user", shown(user)));
    }

    private StandInBackend.Answer getUser(JSONObject request) throws JSONException {
        JSONObject user = findUser("emailAddress", request.getString("userName"));
        if (user == null || !user.optString("token").equals(request.getString("token"))) {
            return error(400, "Your session has ended. Please log in again.");
        }
        return ok(new JSONObject().put("user", shown(user)));
    }

    /** The card's user, with the e-mail address masked (a***@example.com). */
    private StandInBackend.Answer getUserByCardNumber(JSONObject request) throws JSONException {
        String card = request.getString("cardNumber").trim();
        JSONObject user = card.matches("\\d+") ? findUser("cardNumber", card) : null;
        if (user == null) {
            return error(404, "No account was found for card " + card + ".");
        }
        JSONObject shown = shown(user);
        shown.remove("token");
        if (!user.isNull("emailAddress")) {
            String email = user.getString("emailAddress");
            shown.put("emailAddress", email.charAt(0) + "***" + email.substring(email.indexOf('@')));
        }
        return ok(new JSONObject().put("user", shown));
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Coordinates: every store, nearest first. A zip code: every store, nearest first from the
     * store whose zip is closest. Other text: the stores whose name, street or city holds it.
     */
    private StandInBackend.Answer nearbyLocations(JSONObject request) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        double lat;
        double lon;
        String text = request.optString("address", "").trim().toLowerCase(Locale.US);
        JSONObject origin = null;
        for (int i = 0; i < mStores.length(); i++) {
            JSONObject store = mStores.getJSONObject(i);
            JSONObject address = store.getJSONObject("address");
            if (text.matches("\\d{5}")) {
                found.add(store);
                if (origin == null || Math.abs(Integer.parseInt(address.getString("postalCode")) - Integer.parseInt(text))
                        < Math.abs(Integer.parseInt(origin.getJSONObject("address").getString("postalCode")) - Integer.parseInt(text))) {
                    origin = store;
                }
            } else if (text.isEmpty() || (address.getString("name") + "|" + address.getString("street1") + "|"
                    + address.getString("city")).toLowerCase(Locale.US).contains(text)) {
                found.add(store);
                origin = origin == null ? store : origin;
            }
        }
        if (request.has("lat") && request.has("lon")) {
            lat = Double.parseDouble(request.getString("lat"));
            lon = Double.parseDouble(request.getString("lon"));
        } else if (origin != null) {
            lat = origin.getDouble("latitude");
            lon = origin.getDouble("longitude");
        } else {
            return ok(new JSONObject().put("stores", new JSONArray()));
        }
        JSONArray stores = new JSONArray();
        List<double[]> order = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            order.add(new double[]{miles(lat, lon, found.get(i).getDouble("latitude"), found.get(i).getDouble("longitude")), i});
        }
        order.sort((a, b) -> Double.compare(a[0], b[0]));
        for (double[] entry : order) {
            stores.put(new JSONObject(found.get((int) entry[1]).toString()).put("distance", entry[0]));
        }
        return ok(new JSONObject().put("stores", stores));
    }

    private StandInBackend.Answer storeEvents(JSONObject request) throws JSONException {
        JSONArray events = mEvents.optJSONArray(String.valueOf(request.getInt("storeId")));
        return ok(new JSONObject().put("events", events == null ? new JSONArray() : events));
    }

    private JSONObject product(int productId) throws JSONException {
        for (int i = 0; i < mProducts.length(); i++) {
            if (mProducts.getJSONObject(i).getInt("productId") == productId) {
                return mProducts.getJSONObject(i);
            }
        }
        return null;
    }

    /** The product's level at that store; a store it is not listed for has none. */
    private static String availability(JSONObject product, int storeId) throws JSONException {
        return product.getJSONObject("availability").optString(String.valueOf(storeId), "OutOfStock");
    }

    private static double bestPrice(JSONObject product) throws JSONException {
        return product.has("salePrice") ? Math.min(product.getDouble("salePrice"), product.getDouble("unitPrice")) : product.getDouble("unitPrice");
    }

    private StandInBackend.Answer availabilities(JSONObject request) throws JSONException {
        JSONArray ids = request.getJSONArray("productIds");
        int storeId = request.optInt("storeId", -1);
        JSONArray infos = new JSONArray();
        JSONObject levels = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject product = product(ids.getInt(i));
            if (product == null) {
                continue;
            }
            infos.put(new JSONObject().put("productId", product.getInt("productId")).put("title", product.getString("title"))
                    .put("unit", product.getString("unit")).put("imageUrl", product.getString("imageUrl"))
                    .put("unitPrice", product.getDouble("unitPrice")).put("bestUnitPrice", bestPrice(product)));
            levels.put(String.valueOf(product.getInt("productId")), new JSONObject().put("availabilityLevel", availability(product, storeId)));
        }
        return ok(new JSONObject().put("productInfos", infos).put("multiAvailabilites", levels));
    }

    /** Sums the best prices of the lines that the pickup store has. */
    private StandInBackend.Answer cartTotals(JSONObject request) throws JSONException {
        JSONArray items = request.getJSONArray("items");
        int storeId = request.optInt("storeForPickup", -1);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject product = product(item.getInt("itemNumber"));
            String level = product == null ? "" : availability(product, storeId);
            if (level.equals("InStock") || level.equals("Limited")) {
                total = total.add(BigDecimal.valueOf(bestPrice(product)).multiply(BigDecimal.valueOf(item.getInt("quantity"))));
            }
        }
        total = total.setScale(2, RoundingMode.HALF_EVEN);
        return ok(new JSONObject().put("order", new JSONObject().put("itemsCharge", total.doubleValue()).put("storeForPickup", storeId)));
    }
}
