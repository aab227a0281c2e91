/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from
 * the real server. This class keeps the entities of api.md §16 in memory, seeded from seed.json.
 */
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The seed's tables (users, shops with their components and sliders, listings, likes, reviews,
 * discussions, regions, couriers, tariffs, payment types, carts, orders, ...) are kept as the
 * JSON arrays they were read as, and changed in place. Records are found by scanning: the data
 * is small. Records use the wire names of api.md where one exists, and link to other records by
 * view_uid under "user", "shop", "listing" and "driver".
 */
final class Store {

    private final JSONObject data;
    /** token -> user view_uid; "-" is never handed out, so it finds nobody. */
    private final Map<String, String> tokens = new HashMap<>();

    Store(File seedFile) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(seedFile)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        data = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    /** A table of the seed, e.g. "listings"; an empty array for a name the seed lacks. */
    JSONArray table(String name) {
        JSONArray rows = data.optJSONArray(name);
        if (rows == null) {
            rows = new JSONArray();
            try {
                data.put(name, rows);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return rows;
    }

    /** Records of a table whose key equals the value (compared as text; null matches JSON null). */
    List<JSONObject> all(String table, String key, Object value) {
        return all(table(table), key, value);
    }

    static List<JSONObject> all(JSONArray rows, String key, Object value) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && String.valueOf(row.opt(key)).equals(String.valueOf(value))) {
                found.add(row);
            }
        }
        return found;
    }

    /** The first record of a table whose key equals the value, or null. */
    JSONObject find(String table, String key, Object value) {
        List<JSONObject> found = all(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A component of any shop by its view_uid, or null. */
    JSONObject component(String viewUid) {
        JSONArray shops = table("shops");
        for (int i = 0; i < shops.length(); i++) {
            List<JSONObject> found = all(shops.optJSONObject(i).optJSONArray("components"), "view_uid", viewUid);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    /**
     * A new order of the user at the shop, added to "orders": unique_id, order_no (JJ + 7 digits),
     * user, shop, category, order_status 0, creation_date, currency and no lines yet. The caller
     * fills in the rest under the O4 names (lines as Line records with their "listing").
     */
    JSONObject newOrder(JSONObject user, JSONObject shop, int category) throws JSONException {
        JSONArray orders = table("orders");
        long last = 1000000;
        for (int i = 0; i < orders.length(); i++) {
            last = Math.max(last, Long.parseLong(orders.getJSONObject(i).getString("order_no").substring(2)));
        }
        JSONObject order = new JSONObject().put("unique_id", newId()).put("order_no", "JJ" + (last + 1))
                .put("user", user.getString("view_uid")).put("shop", shop.getString("view_uid"))
                .put("category", category).put("order_status", 0).put("creation_date", now())
                .put("currency", shop.getString("currency")).put("lines", new JSONArray());
        orders.put(order);
        return order;
    }

    /** A new record id. */
    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The time now as the app shows and parses it: "yyyy-MM-dd HH:mm:ss", UTC+7 wall time. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return format.format(new Date());
    }

    /** The user a token belongs to, or null (logged out, "-", or an unknown token). */
    JSONObject user(String token) {
        String viewUid = token == null ? null : tokens.get(token);
        return viewUid == null ? null : find("users", "view_uid", viewUid);
    }

    /** Checks e-mail or username and password; returns a new token for that user, or null. */
    String login(String name, String password) {
        JSONArray users = table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            boolean named = name != null && (name.equalsIgnoreCase(user.optString("email")) || name.equals(user.optString("username")));
            if (named && user.optString("password").equals(password)) {
                String token = newId();
                tokens.put(token, user.optString("view_uid"));
                return token;
            }
        }
        return null;
    }
}
