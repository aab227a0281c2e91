/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the courier and driver area.
 */
package shopserver;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Courier trips and the driver side: routes, fares, trip orders, drivers and live positions.
 * A trip order is an order of category 3 with one Line that carries both route ends; a driver
 * is a user with driver_status 2 (1 = applied), driver_order 1 when taking orders, and the
 * position under "lat"/"lng". An order looked for by driver_find has driver_search 1 and stays
 * in the drivers' waiting list until one confirms it ("driver", "driver_assigned").
 */
final class CourierApi extends Api {

    /** Order category of a courier trip. */
    static final int TRIP = 3;
    /** How far (metres) item/view_driver looks for drivers around the customer. */
    private static final double DRIVER_RADIUS = 20000;

    /** The orders' area, whose O4 detail the driver's order screen shows too. */
    private final OrderApi orders;

    CourierApi(ShopServer server, Store store) {
        super(server, store);
        orders = new OrderApi(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {
        endpoints.put("item/view_direction", this::viewDirection);
        endpoints.put("item/view_driver", this::viewDriver);
        endpoints.put("order/checkout_courrier", this::checkoutCourrier);
        endpoints.put("order/driver_find", this::driverFind);
        endpoints.put("account/driver_view", this::driverView);
        endpoints.put("account/driver_update", this::driverUpdate);
        endpoints.put("account/driver_update_order", this::driverUpdateOrder);
        endpoints.put("account/driver_update_location", this::driverUpdateLocation);
        endpoints.put("account/driver_waiting_view", this::driverWaitingView);
        endpoints.put("account/driver_history_view", this::driverHistoryView);
        endpoints.put("order/view_detail_driver", this::viewDetailDriver);
        endpoints.put("order/confirm_driver", this::confirmDriver);
        endpoints.put("order/driver_cancel", this::driverCancel);
        endpoints.put("order/driver_done", this::driverDone);
        endpoints.put("basic/location_update_order", this::locationUpdateOrder);
    }

    // ---- the trip: route, fare, drivers nearby, ordering ------------------------------------------

    /** item/view_direction.php: route ends, item_view_uid -> {"result": {direction (JSON text), payment_type}}. */
    private JSONObject viewDirection(Map<String, String> params) throws Exception {
        caller(params);
        JSONObject listing = courierListing(params.get("item_view_uid"));
        double[] route = routeEnds(params);
        long metres = Math.round(distance(route[0], route[1], route[2], route[3]));
        JSONObject leg = new JSONObject()
                .put("distance", new JSONObject().put("text", String.format(Locale.US, "%.1f km", metres / 1000.0)).put("value", metres))
                .put("steps", new JSONArray().put(new JSONObject().put("polyline",
                        new JSONObject().put("points", polyline(route)))));
        JSONObject direction = new JSONObject().put("status", "OK")
                .put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
        JSONArray paymentTypes = new JSONArray();
        JSONArray ids = store.find("shops", "view_uid", listing.getString("shop")).getJSONArray("payment_types");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject type = store.find("payment_types", "id", ids.getInt(i));
            paymentTypes.put(new JSONObject().put("id", type.getInt("id")).put("title", type.getString("title")));
        }
        return ok().put("result", new JSONObject().put("direction", direction.toString()).put("payment_type", paymentTypes));
    }

    /** item/view_driver.php: item_view_uid, driver_lat/driver_lng (the customer) -> {"driver": [{driver_lat, driver_lng}]}. */
    private JSONObject viewDriver(Map<String, String> params) throws Exception {
        caller(params);
        courierListing(params.get("item_view_uid"));
        double lat = Double.parseDouble(params.get("driver_lat"));
        double lng = Double.parseDouble(params.get("driver_lng"));
        JSONArray drivers = new JSONArray();
        for (JSONObject user : store.all("users", "driver_status", 2)) {
            if (takesOrders(user) && user.has("lat") && user.has("lng")
                    && distance(lat, lng, user.getDouble("lat"), user.getDouble("lng")) <= DRIVER_RADIUS) {
                drivers.put(new JSONObject().put("driver_lat", user.getDouble("lat")).put("driver_lng", user.getDouble("lng")));
            }
        }
        return ok().put("driver", drivers);
    }

    /**
     * order/checkout_courrier.php: item_view_uid, name, phone, note, route ends, price, customer
     * position, payment_type -> {"order": {unique_id, driver_flag}}. The fare is recomputed here.
     */
    private JSONObject checkoutCourrier(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject listing = courierListing(params.get("item_view_uid"));
        double[] route = routeEnds(params);
        long metres = Math.round(distance(route[0], route[1], route[2], route[3]));
        long fare = fare(listing, metres);
        JSONObject shop = store.find("shops", "view_uid", listing.getString("shop"));
        JSONObject order = store.newOrder(user, shop, TRIP);
        JSONObject line = new JSONObject().put("listing", listing.getString("view_uid"))
                .put("title", listing.getString("title")).put("image", listing.getJSONArray("images").getString(0))
                .put("currency", shop.getString("currency")).put("price", fare).put("quantity", 1).put("category", TRIP)
                .put("origin_lat", route[0]).put("origin_lng", route[1])
                .put("destination_lat", route[2]).put("destination_lng", route[3])
                .put("distance", metres).put("distance_text", String.format(Locale.US, "%.1f km", metres / 1000.0));
        if (listing.optInt("set_origin_flag") == 1) {
            line.put("origin_address", listing.getString("origin_address"));
        }
        order.put("lines", new JSONArray().put(line))
                .put("full_name", params.get("name")).put("phone_number", params.get("phone")).put("note", params.get("note"))
                .put("payment_type", Integer.parseInt(params.get("payment_type")))
                .put("total_item", 1).put("subtotal", fare).put("freight_charge", 0).put("total_price", fare)
                .put("confirmation_code", Integer.parseInt(order.getString("order_no").substring(6)))
                .put("driver_flag", listing.optInt("driver_flag"))
                .put("driver_driver_cancel", 0).put("driver_customer_cancel", 0);
        if (params.containsKey("customer_lat")) {
            order.put("customer_lat", Double.parseDouble(params.get("customer_lat")))
                    .put("customer_lng", Double.parseDouble(params.get("customer_lng")));
        }
        return ok().put("order", new JSONObject().put("unique_id", order.getString("unique_id"))
                .put("driver_flag", order.getInt("driver_flag")));
    }

    /** order/driver_find.php: unique_id, driver_flag -> ok; offers the caller's trip to the drivers. */
    private JSONObject driverFind(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject order = store.find("orders", "unique_id", params.get("unique_id"));
        if (order == null || !order.getString("user").equals(user.getString("view_uid"))) {
            return error("Order not found");
        }
        order.put("driver_search", 1);
        return ok();
    }

    // ---- the driver's account ----------------------------------------------------------------------

    /** account/driver_view.php -> {"account": U2 with the active order (O10) or null}. */
    private JSONObject driverView(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject account = new JSONObject().put("driver_status", user.optInt("driver_status"))
                .put("driver_order", user.optInt("driver_order")).put("driver_type", user.optInt("driver_type"));
        ShopServer.copy(user, account, "driver_license_plate", "driver_model");
        JSONObject active = null;
        for (JSONObject order : store.all("orders", "driver", user.getString("view_uid"))) {
            if (running(order)) {
                active = new JSONObject().put("unique_id", order.getString("unique_id")).put("order_no", order.getString("order_no"));
            }
        }
        return ok().put("account", active != null ? account.put("order", active) : account.put("order", JSONObject.NULL));
    }

    /** account/driver_update.php: plate, model, driver_status, driver_type, position -> the application is stored. */
    private JSONObject driverUpdate(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        user.put("driver_license_plate", params.get("driver_license_plate")).put("driver_model", params.get("driver_model"))
                .put("driver_type", Integer.parseInt(params.get("driver_type")))
                .put("driver_status", Integer.parseInt(params.get("driver_status")));
        position(user, params);
        return ok().put("message", "Your driver application has been sent");
    }

    /** account/driver_update_order.php: driver_order, position -> message and the stored position. */
    private JSONObject driverUpdateOrder(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        user.put("driver_order", Integer.parseInt(params.get("driver_order")));
        position(user, params);
        return ok().put("message", user.getInt("driver_order") == 1 ? "You are taking orders" : "You are not taking orders")
                .put("result", new JSONObject().put("account", driverPosition(user)));
    }

    /** account/driver_update_location.php: position -> the stored position. */
    private JSONObject driverUpdateLocation(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        position(user, params);
        return ok().put("result", new JSONObject().put("account", driverPosition(user)));
    }

    /** account/driver_waiting_view.php -> {"order": [O11]}: trips looking for a driver, for a driver taking orders. */
    private JSONObject driverWaitingView(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONArray rows = new JSONArray();
        for (JSONObject order : store.all("orders", "driver_search", 1)) {
            if (takesOrders(user) && !order.has("driver") && running(order)) {
                rows.put(summary(order));
            }
        }
        return ok().put("order", rows);
    }

    /** account/driver_history_view.php -> {"order": [O12]}: the caller's finished trips. */
    private JSONObject driverHistoryView(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONArray rows = new JSONArray();
        for (JSONObject order : store.all("orders", "driver", user.getString("view_uid"))) {
            if (order.getInt("order_status") == 4) {
                rows.put(summary(order));
            }
        }
        return ok().put("order", rows);
    }

    // ---- the driver on an order --------------------------------------------------------------------

    /** order/view_detail_driver.php: unique_id -> {"order": O4} for a waiting trip or the caller's own. */
    private JSONObject viewDetailDriver(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject order = driverOrder(user, params.get("unique_id"));
        return ok().put("order", orders.detail(order));
    }

    /**
     * order/confirm_driver.php: unique_id -> the caller, a driver taking orders, becomes the trip's
     * driver; the trip is on its way (3).
     */
    private JSONObject confirmDriver(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject order = driverOrder(user, params.get("unique_id"));
        if (!takesOrders(user)) {
            return error("You are not taking orders");
        }
        if (order.has("driver") || !running(order)) {
            return error("This order already has a driver");
        }
        order.put("driver", user.getString("view_uid")).put("driver_assigned", Store.now()).put("order_status", 3);
        if (user.has("lat")) {
            order.put("driver_lat", user.getDouble("lat")).put("driver_lng", user.getDouble("lng"));
        }
        return ok().put("message", "You have taken the order");
    }

    /** order/driver_cancel.php: unique_id -> the caller gives the trip up; it is canceled (-3). */
    private JSONObject driverCancel(Map<String, String> params) throws Exception {
        JSONObject order = ownTrip(caller(params), params.get("unique_id"));
        order.put("driver_driver_cancel", 1).put("order_status", -3);
        return ok().put("message", "The order was canceled");
    }

    /** order/driver_done.php: unique_id -> the caller delivered the trip (4). */
    private JSONObject driverDone(Map<String, String> params) throws Exception {
        JSONObject order = ownTrip(caller(params), params.get("unique_id"));
        order.put("order_status", 4);
        return ok().put("message", "The order is done");
    }

    /**
     * basic/location_update_order.php: lat, lng, order_unique_id -> stores the caller's position on
     * the order (as the driver's when the caller drives it, else as the customer's) and answers both
     * positions and the vehicle type.
     */
    private JSONObject locationUpdateOrder(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject order = store.find("orders", "unique_id", params.get("order_unique_id"));
        String me = user.getString("view_uid");
        boolean driver = order != null && me.equals(order.optString("driver"));
        if (order == null || !(driver || me.equals(order.getString("user")))) {
            return error("Order not found");
        }
        double lat = Double.parseDouble(params.get("lat"));
        double lng = Double.parseDouble(params.get("lng"));
        order.put(driver ? "driver_lat" : "customer_lat", lat).put(driver ? "driver_lng" : "customer_lng", lng);
        if (driver) {
            user.put("lat", lat).put("lng", lng);
        }
        JSONObject listing = store.find("listings", "view_uid", order.getJSONArray("lines").getJSONObject(0).getString("listing"));
        JSONObject out = new JSONObject().put("courrier_type", listing.optInt("courrier_type"));
        for (String key : new String[]{"driver_lat", "driver_lng", "customer_lat", "customer_lng"}) {
            out.put(key, order.has(key) ? order.get(key) : JSONObject.NULL);
        }
        return ok().put("order", out);
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private JSONObject courierListing(String viewUid) throws Refused {
        JSONObject listing = store.find("listings", "view_uid", viewUid);
        if (listing == null || listing.optInt("type") != 3) {
            throw new Refused("Courier not found");
        }
        return listing;
    }

    /** origin_lat, origin_lng, destination_lat, destination_lng as numbers. */
    static double[] routeEnds(Map<String, String> params) {
        return new double[]{Double.parseDouble(params.get("origin_lat")), Double.parseDouble(params.get("origin_lng")),
                Double.parseDouble(params.get("destination_lat")), Double.parseDouble(params.get("destination_lng"))};
    }

    /** A trip order a driver may see: one looking for a driver, or one the caller drives. */
    private JSONObject driverOrder(JSONObject user, String uniqueId) throws Refused {
        JSONObject order = store.find("orders", "unique_id", uniqueId);
        if (order == null || order.optInt("category") != TRIP
                || !(order.has("driver") ? order.optString("driver").equals(user.optString("view_uid")) : order.optInt("driver_search") == 1)) {
            throw new Refused("Order not found");
        }
        return order;
    }

    /** A running trip that the caller drives. */
    private JSONObject ownTrip(JSONObject user, String uniqueId) throws Refused {
        JSONObject order = store.find("orders", "unique_id", uniqueId);
        if (order == null || !user.optString("view_uid").equals(order.optString("driver"))) {
            throw new Refused("Order not found");
        }
        if (!running(order)) {
            throw new Refused("This order is no longer running");
        }
        return order;
    }

    /** Waiting (0) to sent (3), and no one has canceled the driver. */
    private static boolean running(JSONObject order) {
        int status = order.optInt("order_status");
        return status >= 0 && status <= 3 && order.optInt("driver_driver_cancel") == 0 && order.optInt("driver_customer_cancel") == 0;
    }

    /** An approved driver (driver_status 2) who has switched taking orders on (driver_order 1). */
    private static boolean takesOrders(JSONObject user) {
        return user.optInt("driver_status") == 2 && user.optInt("driver_order") == 1;
    }

    /** Stores driver_lat/driver_lng of the request as the user's position, when sent. */
    private static void position(JSONObject user, Map<String, String> params) throws JSONException {
        if (params.containsKey("driver_lat") && params.containsKey("driver_lng")) {
            user.put("lat", Double.parseDouble(params.get("driver_lat"))).put("lng", Double.parseDouble(params.get("driver_lng")));
        }
    }

    private static JSONObject driverPosition(JSONObject user) throws JSONException {
        return new JSONObject().put("driver_lat", user.has("lat") ? String.valueOf(user.get("lat")) : JSONObject.NULL)
                .put("driver_lng", user.has("lng") ? String.valueOf(user.get("lng")) : JSONObject.NULL);
    }

    /** O11/O12 row. */
    private JSONObject summary(JSONObject order) throws JSONException {
        JSONObject shop = store.find("shops", "view_uid", order.getString("shop"));
        JSONObject row = new JSONObject().put("supplier_icon", shop.getString("icon")).put("supplier_name", shop.getString("name"));
        ShopServer.copy(order, row, "unique_id", "creation_date", "order_no", "order_status", "total_price", "currency");
        return row;
    }

    /**
     * The fare as the app computes it (api.md §6): tiers walked from the last one down, or the
     * per-km price; rounded up to 1000; at least min_price.
     */
    static long fare(JSONObject listing, long metres) throws JSONException {
        long fare;
        if (listing.optInt("price_custom") == 1) {
            JSONArray tiers = listing.optJSONArray("tiers");
            long remaining = metres;
            long total = 0;
            for (int i = tiers == null ? -1 : tiers.length() - 1; i >= 0; i--) {
                long start = tiers.getJSONObject(i).getLong("greater_than") * 1000;
                if (remaining >= start) {
                    total += (remaining - start) * tiers.getJSONObject(i).getLong("price") / 1000;
                    remaining = start;
                }
            }
            fare = (long) Math.ceil(total / 1000.0) * 1000;
        } else {
            fare = (long) Math.ceil(metres / 1000.0 * listing.getLong("price") / 1000.0) * 1000;
        }
        return Math.max(fare, listing.optLong("min_price"));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The two route ends as an encoded polyline (5 decimals, deltas, zig-zag, 5-bit chunks + 63). */
    static String polyline(double[] route) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (int i = 0; i < route.length; i += 2) {
            long lat = Math.round(route[i] * 1e5), lng = Math.round(route[i + 1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
