/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the orders and payments area.
 */
package shopserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Orders and payments: the order history and screens, state moves, tracking, reviews and complaints. */
final class OrderApi extends Api {

    /** O4 keys copied from the order record when present. */
    private static final String[] DETAIL_KEYS = {"unique_id", "order_no", "order_status", "category", "currency",
            "subtotal", "total_price", "freight_charge", "payment_type", "note", "waybill", "service", "expedition",
            "full_name", "phone_number", "address", "province_name", "city_name", "district_name", "review_flag",
            "reject_note", "book_date", "hour", "minute", "use_expedition", "use_dropship_flag", "dropship_name",
            "dropship_phone", "driver_flag", "driver_driver_cancel", "driver_customer_cancel"};
    /** Line keys copied from the order's lines. */
    private static final String[] LINE_KEYS = {"title", "image", "currency", "price", "quantity", "origin_address",
            "destination_address", "distance_text", "distance", "origin_lat", "origin_lng", "destination_lat",
            "destination_lng", "category"};

    OrderApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {
        endpoints.put("account/shopping_view", this::shoppingView);
        endpoints.put("order/view_check_payment", this::viewCheckPayment);
        endpoints.put("order/confirm_payment", params -> move(params, 2, 0, 1));
        endpoints.put("order/view_detail_payment", this::viewDetailPayment);
        endpoints.put("order/view_accepted_payment", this::viewAcceptedPayment);
        endpoints.put("order/view_detail", params -> ok().put("order", detail(order(params))));
        endpoints.put("order/receive", params -> move(params, 4, 3));
        endpoints.put("order/cancel", params -> move(params, -2, 0, 1));
        endpoints.put("order/view_track", this::viewTrack);
        endpoints.put("order/give_review", this::giveReview);
        endpoints.put("order/upload_review_image", this::uploadReviewImage);
        endpoints.put("order/give_complain", this::giveComplain);
        endpoints.put("order/upload_complain_image", this::uploadComplainImage);
    }

    /** The caller's order named by unique_id; a foreign or unknown id is refused. */
    private JSONObject order(Map<String, String> params) throws Refused {
        JSONObject user = caller(params);
        JSONObject order = store.find("orders", "unique_id", params.get("unique_id"));
        if (order == null || !user.optString("view_uid").equals(order.optString("user"))) {
            throw new Refused("Order not found");
        }
        return order;
    }

    private JSONObject shop(JSONObject order) {
        return store.find("shops", "view_uid", order.optString("shop"));
    }

    /** account/shopping_view.php: token, hl -> {"order": [O7]}, the caller's orders newest first. */
    private JSONObject shoppingView(Map<String, String> params) throws Exception {
        List<JSONObject> orders = new ArrayList<>(store.all("orders", "user", caller(params).getString("view_uid")));
        orders.sort(Comparator.comparing((JSONObject order) -> order.optString("creation_date"))
                .thenComparing(order -> order.optString("order_no")).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject order : orders) {
            JSONObject shop = shop(order);
            JSONObject row = new JSONObject();
            ShopServer.copy(order, row, "unique_id", "creation_date", "order_no", "order_status", "category");
            rows.put(row.put("supplier_icon", shop.opt("icon")).put("supplier_name", shop.opt("name")));
        }
        return ok().put("order", rows);
    }

    /** order/view_check_payment.php: token, hl, unique_id -> {"order": O2}. */
    private JSONObject viewCheckPayment(Map<String, String> params) throws Exception {
        JSONObject order = order(params);
        JSONObject shop = shop(order);
        JSONObject out = new JSONObject();
        ShopServer.copy(order, out, "unique_id", "total_price", "confirmation_code", "currency", "payment_type",
                "reject_day", "reject_date");
        ShopServer.copy(shop, out, "bca_account_number", "bca_account_name", "payment_seller_note");
        ShopServer.copy(order, out, "payment_seller_note");
        return ok().put("order", out);
    }

    /** order/view_detail_payment.php: token, hl, unique_id -> {"order": O1}. */
    private JSONObject viewDetailPayment(Map<String, String> params) throws Exception {
        JSONObject out = new JSONObject();
        ShopServer.copy(order(params), out, "unique_id", "total_price", "confirmation_code", "total_item",
                "freight_charge", "currency");
        return ok().put("order", out);
    }

    /** order/view_accepted_payment.php: token, hl, unique_id -> {"order": O3}. */
    private JSONObject viewAcceptedPayment(Map<String, String> params) throws Exception {
        JSONObject out = new JSONObject();
        ShopServer.copy(order(params), out, "unique_id", "total_price", "currency", "order_no");
        return ok().put("order", out);
    }

    /** A customer's state move of the order to a status: allowed only from the given ones. */
    private JSONObject move(Map<String, String> params, int to, int... from) throws Exception {
        JSONObject order = order(params);
        if (IntStream.of(from).noneMatch(status -> status == order.optInt("order_status"))) {
            return error("This order cannot be changed in its present state");
        }
        order.put("order_status", to);
        return ok();
    }

    /** The O4 order detail (lines and, when assigned, the driver as U5). */
    JSONObject detail(JSONObject order) throws JSONException {
        JSONObject shop = shop(order);
        JSONObject customer = store.find("users", "view_uid", order.optString("user"));
        JSONObject out = new JSONObject();
        ShopServer.copy(order, out, DETAIL_KEYS);
        out.put("supplier_icon", shop.opt("icon")).put("supplier_name", shop.opt("name"))
                .put("supplier_view_uid", shop.opt("view_uid")).put("customer_view_uid", order.opt("user"))
                .put("customer_username", customer != null ? customer.opt("username") : null);
        String[][] regions = {{"province", "provinces"}, {"city", "cities"}, {"district", "districts"}};
        for (String[] region : regions) {
            JSONObject named = out.isNull(region[0] + "_name") ? store.find(region[1], "id", order.opt(region[0])) : null;
            if (named != null) {
                out.put(region[0] + "_name", named.opt("name"));
            }
        }
        JSONArray lines = new JSONArray();
        JSONArray stored = order.optJSONArray("lines");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject line = new JSONObject();
            ShopServer.copy(stored.getJSONObject(i), line, LINE_KEYS);
            lines.put(line);
        }
        out.put("lines", lines);
        JSONObject driver = order.isNull("driver") ? null : store.find("users", "view_uid", order.get("driver"));
        if (driver != null) {
            JSONObject u5 = new JSONObject();
            ShopServer.copy(driver, u5, "view_uid", "name", "photo", "phone", "driver_license_plate", "driver_model",
                    "driver_type");
            out.put("driver_assigned", driver.get("view_uid")).put("driver", u5);
        }
        return out;
    }

    /** order/view_track.php: token, hl, unique_id -> {"order": O5}, the tracks newest first. */
    private JSONObject viewTrack(Map<String, String> params) throws Exception {
        JSONObject order = order(params);
        List<JSONObject> tracks = new ArrayList<>();
        JSONArray stored = order.optJSONArray("tracks");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            tracks.add(stored.getJSONObject(i));
        }
        tracks.sort(Comparator.comparing((JSONObject track) -> track.optString("manifest_date")
                + " " + track.optString("manifest_time")).reversed());
        JSONObject out = new JSONObject();
        ShopServer.copy(order, out, "expedition", "service", "waybill");
        return ok().put("order", out.put("tracks", new JSONArray(tracks)));
    }

    /**
     * order/give_review.php: token, hl, unique_id, note, rating -> ok; a received order that has no
     * review yet gets one review per listing of its lines, and review_flag 1.
     */
    private JSONObject giveReview(Map<String, String> params) throws Exception {
        JSONObject order = order(params);
        if (order.optInt("order_status") != 4 || order.optInt("review_flag") != 0) {
            return error("This order cannot be reviewed");
        }
        List<String> listings = new ArrayList<>();
        JSONArray lines = order.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            String listing = lines.getJSONObject(i).optString("listing");
            if (!listings.contains(listing)) {
                listings.add(listing);
                store.table("reviews").put(new JSONObject().put("listing", listing).put("user", order.get("user"))
                        .put("rating", Integer.parseInt(params.get("rating"))).put("comment", params.get("note"))
                        .put("images", new JSONArray()).put("order", order.get("unique_id")));
            }
        }
        order.put("review_flag", 1);
        return ok();
    }

    /** order/upload_review_image.php: token, hl, unique_id, image, image_type, position -> ok. */
    private JSONObject uploadReviewImage(Map<String, String> params) throws Exception {
        JSONObject order = order(params);
        String file = server.upload("reviewimage", params.get("image"), params.get("image_type"));
        for (JSONObject review : store.all("reviews", "order", order.get("unique_id"))) {
            place(review, file, params.get("position"));
        }
        return ok();
    }

    /**
     * Puts the file in slot position (0-4) of the record, kept under "slots"; "images" lists the
     * filled slots in order.
     */
    private static void place(JSONObject record, String file, String position) throws JSONException {
        JSONObject slots = record.optJSONObject("slots");
        if (slots == null) {
            record.put("slots", slots = new JSONObject());
        }
        slots.put(String.valueOf(Integer.parseInt(position)), file);
        JSONArray images = new JSONArray();
        for (int i = 0; i < 5; i++) {
            if (slots.has(String.valueOf(i))) {
                images.put(slots.get(String.valueOf(i)));
            }
        }
        record.put("images", images);
    }

    /** order/give_complain.php: token, hl, unique_id, note -> {"view_uid": the new complaint}. */
    private JSONObject giveComplain(Map<String, String> params) throws Exception {
        JSONObject order = order(params);
        JSONObject complaint = new JSONObject().put("view_uid", Store.newId()).put("order", order.get("unique_id"))
                .put("user", order.get("user")).put("note", params.get("note")).put("images", new JSONArray())
                .put("creation_date", Store.now());
        store.table("complaints").put(complaint);
        return ok().put("view_uid", complaint.get("view_uid"));
    }

    /** order/upload_complain_image.php: token, hl, unique_id, view_uid, image, image_type, position -> ok. */
    private JSONObject uploadComplainImage(Map<String, String> params) throws Exception {
        JSONObject order = order(params);
        JSONObject complaint = store.find("complaints", "view_uid", params.get("view_uid"));
        if (complaint == null || !order.get("unique_id").equals(complaint.opt("order"))) {
            return error("Complaint not found");
        }
        place(complaint, server.upload("complainimage", params.get("image"), params.get("image_type")), params.get("position"));
        return ok();
    }
}
