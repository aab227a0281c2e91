/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the cart and checkout area.
 */
package shopserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cart and checkout: the cart, addresses, regions, couriers, payment types and new orders. */
final class CartApi extends Api {

    /** Days a new order waits for its payment when the shop sets no "reject_day". */
    private static final int REJECT_DAY = 2;

    CartApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {
        endpoints.put("cart/header", this::header);
        endpoints.put("cart/checkout", this::checkout);
        endpoints.put("cart/view", this::view);
        endpoints.put("cart/view_address", p -> ok().put("address", address(caller(p))));
        endpoints.put("cart/delete", this::delete);
        endpoints.put("cart/payment_type", this::paymentTypes);
        endpoints.put("rajaongkir/get_expedition_courrier", this::couriers);
        endpoints.put("rajaongkir/get_expedition_type", this::services);
        endpoints.put("rajaongkir/get_province", this::provinces);
        endpoints.put("rajaongkir/get_city", this::cities);
        endpoints.put("rajaongkir/get_district", this::districts);
        endpoints.put("order/checkout", this::orderCheckout);
        endpoints.put("order/checkout_service", this::orderCheckoutService);
        endpoints.put("order/view_checkout", this::viewCheckout);
        endpoints.put("myuser/view_address", this::viewAddress);
        endpoints.put("myuser/update_address", this::updateAddress);
    }

    // ---- cart ------------------------------------------------------------------------------------

    /** cart/header.php -> {"cart": [Cart type 1: the seller, its origin and the user's lines (L11)]}. */
    private JSONObject header(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject line : store.all("carts", "user", user.getString("view_uid"))) {
            JSONObject listing = store.find("listings", "view_uid", line.getString("listing"));
            JSONObject group = groups.get(listing.getString("shop"));
            if (group == null) {
                JSONObject shop = store.find("shops", "view_uid", listing.getString("shop"));
                group = region(shop.getJSONObject("origin")).put("supplier_name", shop.getString("name"))
                        .put("supplier_icon", shop.getString("icon")).put("supplier_view_uid", shop.getString("view_uid"))
                        .put("items", new JSONArray());
                groups.put(listing.getString("shop"), group);
            }
            group.getJSONArray("items").put(cartLine(line, listing).put("checked", line.optInt("checked")));
        }
        return ok().put("cart", new JSONArray(new ArrayList<>(groups.values())));
    }

    /** cart/checkout.php: cart=[{cart_unique_id, qty, checked}] stores each line's qty and checked flag. */
    private JSONObject checkout(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONArray sent = new JSONArray(params.get("cart"));
        List<JSONObject> lines = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            JSONObject line = ownLine(user, item.getString("cart_unique_id"));
            JSONObject listing = store.find("listings", "view_uid", line.getString("listing"));
            if (item.getInt("checked") == 1 && (item.getInt("qty") < 1 || item.getInt("qty") > listing.optInt("quantity"))) {
                return error("Quantity of " + listing.getString("title") + " must be 1 to " + listing.optInt("quantity"));
            }
            lines.add(line);
        }
        for (int i = 0; i < sent.length(); i++) {
            lines.get(i).put("qty", sent.getJSONObject(i).getInt("qty")).put("checked", sent.getJSONObject(i).getInt("checked"));
        }
        return ok();
    }

    /** cart/view.php: app_view_uid -> {"cart": Cart type 0: address, the checked lines of that seller (L7), flags}. */
    private JSONObject view(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject shop = store.find("shops", "view_uid", params.get("app_view_uid"));
        if (shop == null) {
            return error("Seller not found");
        }
        JSONObject cart = address(user);
        JSONArray items = new JSONArray();
        for (JSONObject line : store.all("carts", "user", user.getString("view_uid"))) {
            JSONObject listing = store.find("listings", "view_uid", line.getString("listing"));
            if (line.optInt("checked") == 1 && listing.getString("shop").equals(shop.getString("view_uid"))) {
                items.put(cartLine(line, listing).put("use_quantity", listing.optInt("use_quantity")));
            }
        }
        cart.put("items", items).put("currency", shop.getString("currency")).put("use_expedition", shop.optInt("use_expedition"))
                .put("use_dropship", shop.optInt("use_dropship")).put("supplier_view_uid", shop.getString("view_uid"));
        return ok().put("cart", cart);
    }

    /** cart/delete.php: unique_id = the user's cart line to remove. */
    private JSONObject delete(Map<String, String> params) throws Exception {
        delete(ownLine(caller(params), params.get("unique_id")));
        return ok();
    }

    /** cart/payment_type.php: app_view_uid -> {"payment_type": [{id, title, detail}]} the shop accepts. */
    private JSONObject paymentTypes(Map<String, String> params) throws JSONException {
        JSONObject shop = store.find("shops", "view_uid", params.get("app_view_uid"));
        if (shop == null) {
            return error("Seller not found");
        }
        JSONArray types = new JSONArray();
        JSONArray ids = shop.getJSONArray("payment_types");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject type = store.find("payment_types", "id", ids.getInt(i));
            types.put(new JSONObject().put("id", type.getInt("id")).put("title", type.getString("title")).put("detail", type.getString("detail")));
        }
        return ok().put("payment_type", types);
    }

    // ---- couriers --------------------------------------------------------------------------------

    /** rajaongkir/get_expedition_courrier.php: app_view_uid -> {"expedition": [{expedition_name, type, view_uid}]}. */
    private JSONObject couriers(Map<String, String> params) throws JSONException {
        JSONObject shop = store.find("shops", "view_uid", params.get("app_view_uid"));
        if (shop == null) {
            return error("Shop not found");
        }
        JSONArray couriers = new JSONArray();
        JSONArray codes = shop.getJSONArray("couriers");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject courier = store.find("couriers", "code", codes.getString(i));
            couriers.put(new JSONObject().put("expedition_name", courier.getString("expedition_name"))
                    .put("type", courier.getInt("type")).put("view_uid", courier.opt("view_uid")));
        }
        return ok().put("expedition", couriers);
    }

    /**
     * rajaongkir/get_expedition_type.php: courier, weight (g), origin and destination district ids ->
     * {"expedition_type": [{code, costs: [{service, description, cost: [{value, etd}]}]}]}.
     */
    private JSONObject services(Map<String, String> params) throws JSONException {
        JSONObject courier = courier(params.get("courier"));
        if (courier == null) {
            return error("Courier not found");
        }
        JSONArray costs = new JSONArray();
        for (JSONObject tariff : store.all("tariffs", "courier", courier.getString("code"))) {
            int value = cost(tariff, Integer.parseInt(params.get("weight")), params.get("origin"), params.get("destination"));
            costs.put(new JSONObject().put("service", tariff.getString("service")).put("description", tariff.getString("description"))
                    .put("cost", new JSONArray().put(new JSONObject().put("value", value).put("etd", tariff.getString("etd")))));
        }
        return ok().put("expedition_type", new JSONArray().put(new JSONObject().put("code", courier.getString("code")).put("costs", costs)));
    }

    /** A courier by its code or name, in any case (the app sends the name, lower-cased at checkout). */
    private JSONObject courier(String name) {
        JSONArray couriers = store.table("couriers");
        for (int i = 0; i < couriers.length(); i++) {
            JSONObject courier = couriers.optJSONObject(i);
            if (courier.optString("code").equalsIgnoreCase(name) || courier.optString("expedition_name").equalsIgnoreCase(name)) {
                return courier;
            }
        }
        return null;
    }

    /**
     * The tariff's cost for the weight, per started kg (at least 1), times the route's zone: 1 inside
     * a city, 2 inside a province, 3 between provinces.
     */
    private int cost(JSONObject tariff, int weight, String origin, String destination) throws JSONException {
        JSONObject from = store.find("cities", "id", store.find("districts", "id", origin).getInt("city"));
        JSONObject to = store.find("cities", "id", store.find("districts", "id", destination).getInt("city"));
        int zone = from.getInt("id") == to.getInt("id") ? 1 : from.getInt("province") == to.getInt("province") ? 2 : 3;
        return tariff.getInt("cost_per_kg") * Math.max(1, (weight + 999) / 1000) * zone;
    }

    // ---- regions and the user's address ------------------------------------------------------------

    private JSONObject provinces(Map<String, String> params) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray provinces = store.table("provinces");
        for (int i = 0; i < provinces.length(); i++) {
            out.put(new JSONObject().put("province", provinces.getJSONObject(i).getString("name"))
                    .put("province_id", provinces.getJSONObject(i).getInt("id")));
        }
        return ok().put("province", out);
    }

    private JSONObject cities(Map<String, String> params) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject city : store.all("cities", "province", params.get("province"))) {
            out.put(new JSONObject().put("type", city.getString("type")).put("city_name", city.getString("name")).put("city_id", city.getInt("id")));
        }
        return ok().put("city", out);
    }

    private JSONObject districts(Map<String, String> params) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject district : store.all("districts", "city", params.get("city"))) {
            out.put(new JSONObject().put("subdistrict_name", district.getString("name")).put("subdistrict_id", district.getInt("id")));
        }
        return ok().put("district", out);
    }

    /** myuser/view_address.php (and account/shipment_view.php) -> {"user_address": Recipient}, with empty fields while the user has none. */
    JSONObject viewAddress(Map<String, String> params) throws Exception {
        return ok().put("user_address", address(caller(params)));
    }

    /** myuser/update_address.php (and account/shipment_update.php): full_name, phone_number, address and province, city, district ids that nest. */
    JSONObject updateAddress(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject city = store.find("cities", "id", params.get("city"));
        JSONObject district = store.find("districts", "id", params.get("district"));
        if (store.find("provinces", "id", params.get("province")) == null || city == null || district == null
                || !city.getString("province").equals(params.get("province")) || !district.getString("city").equals(params.get("city"))) {
            return error("Please choose the province, city and district again");
        }
        JSONObject address = new JSONObject();
        ShopServer.copy(new JSONObject(params), address, "full_name", "phone_number", "address");
        user.put("address", address.put("province", city.getInt("province")).put("city", city.getInt("id")).put("district", district.getInt("id")));
        return ok();
    }

    /** The user's address as Recipient keys (ids and names); all null when the user has none. */
    private JSONObject address(JSONObject user) throws JSONException {
        JSONObject saved = user.optJSONObject("address");
        if (saved == null) {
            JSONObject empty = new JSONObject();
            for (String key : new String[]{"full_name", "phone_number", "address", "province", "city", "district",
                    "province_name", "city_name", "district_name"}) {
                empty.put(key, JSONObject.NULL);
            }
            return empty;
        }
        JSONObject address = region(saved);
        ShopServer.copy(saved, address, "full_name", "phone_number", "address");
        return address;
    }

    /** province, city, district ids of a record with their names. */
    private JSONObject region(JSONObject ids) throws JSONException {
        return new JSONObject().put("province", ids.getInt("province")).put("city", ids.getInt("city")).put("district", ids.getInt("district"))
                .put("province_name", store.find("provinces", "id", ids.getInt("province")).getString("name"))
                .put("city_name", store.find("cities", "id", ids.getInt("city")).getString("name"))
                .put("district_name", store.find("districts", "id", ids.getInt("district")).getString("name"));
    }

    /** A cart line as L7/L11 keys. */
    private JSONObject cartLine(JSONObject line, JSONObject listing) throws JSONException {
        return new JSONObject().put("type", listing.getInt("type")).put("cart_unique_id", line.getString("cart_unique_id"))
                .put("title", listing.getString("title")).put("image", listing.getJSONArray("images").getString(0))
                .put("currency", store.find("shops", "view_uid", listing.getString("shop")).getString("currency"))
                .put("price", listing.getLong("price")).put("qty", line.getInt("qty"))
                .put("max_qty", listing.optInt("quantity")).put("weight", listing.optInt("weight"))
                .put("list_view_uid", listing.getString("view_uid"));
    }

    /** The caller's cart line by its id; a foreign or unknown id is refused. */
    private JSONObject ownLine(JSONObject user, String id) throws Exception {
        JSONObject line = store.find("carts", "cart_unique_id", id);
        if (line == null || !line.getString("user").equals(user.getString("view_uid"))) {
            throw new Refused("Cart item not found");
        }
        return line;
    }

    // ---- orders ----------------------------------------------------------------------------------

    /**
     * order/checkout.php: makes the order of the sent lines (re-priced from the store) with the user's
     * address, courier and service (freight from the tariff, or for a courier listing of type 1 the
     * trip's fare over the sent route, which the order keeps with driver_flag), dropship data, note
     * and payment type; the ordered lines leave the cart.
     */
    private JSONObject orderCheckout(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        if (user.optJSONObject("address") == null) {
            return error("Please set a shipping address");
        }
        JSONArray sent = new JSONArray(params.get("cart"));
        JSONArray lines = new JSONArray();
        JSONObject shop = null;
        int totalItem = 0;
        int weight = 0;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject listing = store.find("listings", "view_uid", sent.getJSONObject(i).getString("view_uid"));
            int qty = sent.getJSONObject(i).getInt("qty");
            if (listing != null && qty > 0) {
                shop = store.find("shops", "view_uid", listing.getString("shop"));
                lines.put(line(listing, shop, qty).put("weight", listing.optInt("weight")));
                totalItem += qty * listing.getInt("price");
                weight += qty * listing.optInt("weight");
            }
        }
        if (shop == null) {
            return error("There is no item to order");
        }
        String courierName = params.get("courier");
        JSONObject courier = courierName == null ? null : courier(courierName);
        boolean cod = courier != null && courier.getString("code").equals("cod");
        int freight = 0;
        JSONObject trip = null;
        double[] route = null;
        long metres = 0;
        if (shop.optInt("use_expedition") == 1) {
            if (courier == null) {
                return error("Please select a courier");
            }
            if (courier.getInt("type") == 1) {
                trip = store.find("listings", "view_uid", params.get("exp_view_uid"));
                route = CourierApi.routeEnds(params);
                metres = Math.round(CourierApi.distance(route[0], route[1], route[2], route[3]));
                freight = (int) CourierApi.fare(trip, metres);
            } else if (!cod) {
                JSONObject tariff = null;
                for (JSONObject t : store.all("tariffs", "courier", courier.getString("code"))) {
                    tariff = t.getString("service").equals(params.get("expedition_type")) ? t : tariff;
                }
                if (tariff == null) {
                    return error("Please select a courier service");
                }
                freight = cost(tariff, weight, shop.getJSONObject("origin").getString("district"),
                        user.getJSONObject("address").getString("district"));
            }
        }
        int paymentType = paymentType(shop, params.get("payment_type"), cod);
        if (paymentType < 0) {
            return error("Please select a payment type");
        }
        JSONObject order = newOrder(user, shop, 1, paymentType, totalItem, freight);
        ShopServer.copy(address(user), order, "full_name", "phone_number", "address", "province", "city", "district",
                "province_name", "city_name", "district_name");
        order.put("lines", lines).put("use_expedition", shop.optInt("use_expedition"))
                .put("expedition", courier != null ? courier.getString("expedition_name") : JSONObject.NULL)
                .put("service", cod ? JSONObject.NULL : params.get("expedition_type")).put("waybill", JSONObject.NULL)
                .put("use_dropship_flag", "1".equals(params.get("use_dropship_flag")) ? 1 : 0)
                .put("dropship_name", params.get("dropship_name")).put("dropship_phone", params.get("dropship_phone"))
                .put("note", params.get("note"));
        if (trip != null) {
            order.put("exp_view_uid", trip.getString("view_uid")).put("driver_flag", trip.optInt("driver_flag"))
                    .put("origin_lat", route[0]).put("origin_lng", route[1]).put("destination_lat", route[2]).put("destination_lng", route[3])
                    .put("distance", metres).put("distance_text", String.format(Locale.US, "%.1f km", metres / 1000.0))
                    .put("customer_lat", Double.parseDouble(params.get("customer_lat")))
                    .put("customer_lng", Double.parseDouble(params.get("customer_lng")));
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject listing = store.find("listings", "view_uid", lines.getJSONObject(i).getString("listing"));
            listing.put("quantity", listing.optInt("quantity") - lines.getJSONObject(i).getInt("quantity"));
            for (JSONObject line : store.all("carts", "listing", listing.getString("view_uid"))) {
                if (line.getString("user").equals(user.getString("view_uid"))) {
                    delete(line);
                }
            }
        }
        return ok().put("order", new JSONObject().put("unique_id", order.getString("unique_id")).put("driver_flag", order.getInt("driver_flag")));
    }

    /** order/checkout_service.php: item_view_uid, date, hour, minute, phone, note, payment_type -> a booking. */
    private JSONObject orderCheckoutService(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject listing = store.find("listings", "view_uid", params.get("item_view_uid"));
        if (listing == null) {
            return error("Service not found");
        }
        JSONObject shop = store.find("shops", "view_uid", listing.getString("shop"));
        int paymentType = paymentType(shop, params.get("payment_type"), false);
        if (paymentType < 0) {
            return error("Please select a payment type");
        }
        JSONObject order = newOrder(user, shop, listing.getInt("type"), paymentType, listing.getInt("price"), 0);
        order.put("lines", new JSONArray().put(line(listing, shop, 1))).put("book_date", params.get("date"))
                .put("hour", Integer.parseInt(params.get("hour"))).put("minute", Integer.parseInt(params.get("minute")))
                .put("phone_number", params.get("phone")).put("full_name", user.getString("name")).put("note", params.get("note"));
        return ok().put("order", new JSONObject().put("unique_id", order.getString("unique_id")));
    }

    /** order/view_checkout.php: unique_id -> {"order": O0}, the payment the user's new order waits for. */
    private JSONObject viewCheckout(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject order = store.find("orders", "unique_id", params.get("unique_id"));
        if (order == null || !order.getString("user").equals(user.getString("view_uid"))) {
            return error("Order not found");
        }
        JSONObject shop = store.find("shops", "view_uid", order.getString("shop"));
        JSONObject out = new JSONObject();
        ShopServer.copy(order, out, "unique_id", "reject_date", "total_price", "confirmation_code", "reject_day", "currency", "category");
        ShopServer.copy(shop, out, "bca_account_number", "bca_account_name");
        return ok().put("order", out);
    }

    /** The payment type id if the shop offers it (or 2, pay on delivery, with COD), else -1. */
    private static int paymentType(JSONObject shop, String sent, boolean cod) throws JSONException {
        JSONArray ids = shop.getJSONArray("payment_types");
        for (int i = 0; i < ids.length(); i++) {
            if (String.valueOf(ids.getInt(i)).equals(sent)) {
                return ids.getInt(i);
            }
        }
        return cod && "2".equals(sent) ? 2 : -1;
    }

    /**
     * A new order with its amounts: a confirmation code (added to the total) for a bank transfer,
     * the payment deadline (payBy), and status 1 when the shop confirms orders by itself.
     */
    private JSONObject newOrder(JSONObject user, JSONObject shop, int category, int paymentType, int totalItem, int freight)
            throws JSONException {
        JSONObject order = store.newOrder(user, shop, category);
        int code = paymentType == 1 || paymentType == 2 ? 0 : 100 + Integer.parseInt(order.getString("order_no").substring(2)) % 900;
        return payBy(order, shop).put("order_status", shop.optInt("auto_order") == 1 ? 1 : 0).put("payment_type", paymentType)
                .put("total_item", totalItem).put("subtotal", totalItem).put("freight_charge", freight)
                .put("confirmation_code", code).put("total_price", totalItem + freight + code)
                .put("review_flag", 0).put("driver_flag", 0).put("tracks", new JSONArray());
    }

    /** The payment deadline of a new order: the shop's "reject_day" days from now. */
    static JSONObject payBy(JSONObject order, JSONObject shop) throws JSONException {
        int rejectDay = shop.optInt("reject_day", REJECT_DAY);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return order.put("reject_day", rejectDay).put("reject_date", format.format(new Date(System.currentTimeMillis() + rejectDay * 86400000L)));
    }

    /** An order line of a listing. */
    private static JSONObject line(JSONObject listing, JSONObject shop, int qty) throws JSONException {
        return new JSONObject().put("listing", listing.getString("view_uid")).put("title", listing.getString("title"))
                .put("image", listing.getJSONArray("images").getString(0)).put("currency", shop.getString("currency"))
                .put("price", listing.getInt("price")).put("quantity", qty).put("category", listing.getInt("type"));
    }

    private void delete(JSONObject line) {
        JSONArray carts = store.table("carts");
        for (int i = carts.length() - 1; i >= 0; i--) {
            if (carts.opt(i) == line) {
                carts.remove(i);
            }
        }
    }
}
