/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the item screens' area.
 */
package shopserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The item screens: the item, likes, the cart add, reviews and discussions. */
final class ItemApi extends Api {

    /** L6 keys copied from the listing record when present. */
    private static final String[] LISTING_KEYS = {"view_uid", "title", "content", "type", "price", "weight", "sold",
            "seen", "min_price", "courrier_type", "driver_flag", "max_distance", "origin_lat", "origin_lng",
            "origin_address", "destination_lat", "destination_lng", "destination_address", "hide_info_like",
            "hide_info", "hide_info_seller", "hide_info_product", "hide_info_rating", "hide_info_message",
            "hide_info_menu"};
    private static final String[] IMAGE_KEYS = {"image", "image2", "image3", "image4", "image5"};

    ItemApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {
        endpoints.put("item/view", this::itemView);
        endpoints.put("item/like", this::like);
        endpoints.put("item/add_cart", this::addCart);
        endpoints.put("item/review", this::review);
        endpoints.put("item/discussion", this::discussion);
        endpoints.put("item/discussion_child", this::discussionChild);
        endpoints.put("item/discussion_add", this::discussionAdd);
        endpoints.put("item/discussion_child_add", this::discussionChildAdd);
    }

    /** item/view.php: token, hl, view_uid -> {"list": L6}. */
    private JSONObject itemView(Map<String, String> params) throws JSONException {
        JSONObject listing = store.find("listings", "view_uid", params.get("view_uid"));
        if (listing == null) {
            return error("Item not found");
        }
        return ok().put("list", detail(listing, store.user(params.get("token"))));
    }

    /** The L6 item detail, with flag_like for the given user (null = logged out). */
    JSONObject detail(JSONObject listing, JSONObject user) throws JSONException {
        String id = listing.getString("view_uid");
        JSONObject shop = store.find("shops", "view_uid", listing.getString("shop"));
        JSONObject out = new JSONObject();
        ShopServer.copy(listing, out, LISTING_KEYS);
        out.put("currency", shop.getString("currency"))
                .put("category_id", listing.optInt("category_id"))
                .put("sub_category_id", listing.optInt("sub_category_id"))
                .put("purchasable", listing.optInt("purchasable"))
                .put("quantity", listing.optInt("quantity"))
                .put("use_quantity", listing.optInt("use_quantity"))
                .put("price_custom", listing.optInt("price_custom"))
                .put("set_origin_flag", listing.optInt("set_origin_flag"))
                .put("set_destination_flag", listing.optInt("set_destination_flag"))
                .put("share", listing.getString("title") + " - " + shop.getString("name"));

        // the seller: the listing's shop and its origin region
        JSONObject origin = shop.getJSONObject("origin");
        out.put("app_view_uid", shop.getString("view_uid")).put("app_name", shop.getString("name"))
                .put("app_icon", shop.getString("icon")).put("premium_flag", shop.optInt("premium_flag"))
                .put("use_expedition", shop.optInt("use_expedition"))
                .put("seller_discussion_rate", shop.optInt("discussion_rate"))
                .put("seller_message_rate", shop.optInt("message_rate"))
                .put("province", origin.getInt("province")).put("city", origin.getInt("city"))
                .put("district", origin.getInt("district"))
                .put("province_name", store.find("provinces", "id", origin.getInt("province")).getString("name"))
                .put("city_name", store.find("cities", "id", origin.getInt("city")).getString("name"))
                .put("district_name", store.find("districts", "id", origin.getInt("district")).getString("name"));
        StringBuilder expedition = new StringBuilder();
        JSONArray couriers = shop.getJSONArray("couriers");
        for (int i = 0; i < couriers.length(); i++) {
            expedition.append(i > 0 ? ", " : "").append(store.find("couriers", "code", couriers.getString(i)).getString("expedition_name"));
        }
        out.put("expedition", expedition.toString());

        // the caller, for flag_like and the contact fields of a courier order
        List<JSONObject> likes = store.all("likes", "listing", id);
        boolean liked = false;
        for (JSONObject like : likes) {
            liked |= user != null && like.getString("user").equals(user.getString("view_uid"));
        }
        out.put("num_like", likes.size()).put("flag_like", liked ? 1 : 0)
                .put("user_name", user != null ? user.getString("name") : JSONObject.NULL)
                .put("user_phone", user != null ? user.getString("phone") : JSONObject.NULL);

        // reviews and discussions
        List<JSONObject> reviews = store.all("reviews", "listing", id);
        List<JSONObject> shopReviews = new ArrayList<>();
        for (JSONObject shopListing : store.all("listings", "shop", shop.getString("view_uid"))) {
            shopReviews.addAll(store.all("reviews", "listing", shopListing.getString("view_uid")));
        }
        int threads = 0;
        for (JSONObject discussion : store.all("discussions", "listing", id)) {
            threads += discussion.isNull("parent") ? 1 : 0;
        }
        out.put("reviews", reviews(reviews)).put("review_count", reviews.size())
                .put("review_rating", averageRating(reviews)).put("seller_rating", averageRating(shopReviews))
                .put("discussion_count", threads);

        // images: the five keys are required, unused ones are null
        JSONArray images = listing.getJSONArray("images");
        for (int n = 0; n < IMAGE_KEYS.length; n++) {
            out.put(IMAGE_KEYS[n], n < images.length() ? images.get(n) : JSONObject.NULL);
        }

        // working hours: hours[d] = [start hour, start minute, end hour, end minute], null = closed
        JSONArray hours = listing.optJSONArray("hours");
        out.put("working_hour", hours != null ? 1 : 0).put("by_appointment", listing.optInt("by_appointment"));
        for (int d = 1; d <= 7; d++) {
            JSONArray day = hours != null ? hours.optJSONArray(d - 1) : null;
            out.put("day_" + d, day != null ? 1 : 0)
                    .put("day" + d + "_start_hour", day != null ? day.getInt(0) : 0)
                    .put("day" + d + "_start_minute", day != null ? day.getInt(1) : 0)
                    .put("day" + d + "_end_hour", day != null ? day.getInt(2) : 0)
                    .put("day" + d + "_end_minute", day != null ? day.getInt(3) : 0);
        }

        if (listing.getInt("type") == 3) {
            out.put("list_courrier_price", listing.has("tiers") ? listing.getJSONArray("tiers") : new JSONArray());
        }
        return out;
    }

    /** item/like.php: token, hl, view_uid, flag_like 1/0 (the wanted state) -> {"flag_like": the state now}. */
    private JSONObject like(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject listing = listing(params);
        String userId = user.getString("view_uid");
        JSONArray likes = store.table("likes");
        for (int i = likes.length() - 1; i >= 0; i--) {
            JSONObject like = likes.getJSONObject(i);
            if (like.getString("user").equals(userId) && like.getString("listing").equals(listing.getString("view_uid"))) {
                likes.remove(i);
            }
        }
        boolean liked = "1".equals(params.get("flag_like"));
        if (liked) {
            likes.put(new JSONObject().put("user", userId).put("listing", listing.getString("view_uid")));
        }
        return ok().put("flag_like", liked ? 1 : 0);
    }

    /** item/add_cart.php: token, hl, view_uid -> {}; one more of the listing in the caller's cart, up to the stock. */
    private JSONObject addCart(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject listing = listing(params);
        JSONObject line = null;
        for (JSONObject cart : store.all("carts", "user", user.getString("view_uid"))) {
            line = cart.getString("listing").equals(listing.getString("view_uid")) ? cart : line;
        }
        int qty = line != null ? line.getInt("qty") + 1 : 1;
        if (listing.optInt("use_quantity") == 1 && qty > listing.optInt("quantity")) {
            return error("Only " + listing.optInt("quantity") + " in stock");
        }
        if (line == null) {
            store.table("carts").put(new JSONObject().put("cart_unique_id", Store.newId()).put("user", user.getString("view_uid"))
                    .put("listing", listing.getString("view_uid")).put("qty", qty).put("checked", 1));
        } else {
            line.put("qty", qty);
        }
        return ok();
    }

    /** item/review.php: token, hl, view_uid -> {"review": {review_count, review_rating, review_1..5, reviews}}. */
    private JSONObject review(Map<String, String> params) throws Exception {
        List<JSONObject> reviews = store.all("reviews", "listing", listing(params).getString("view_uid"));
        int[] stars = new int[6];
        for (JSONObject review : reviews) {
            stars[review.getInt("rating")]++;
        }
        JSONObject out = new JSONObject().put("review_count", reviews.size()).put("review_rating", averageRating(reviews))
                .put("reviews", reviews(reviews));
        for (int n = 1; n <= 5; n++) {
            out.put("review_" + n, stars[n]);
        }
        return ok().put("review", out);
    }

    /** item/discussion.php: token, hl, view_uid -> {"discussion": {"discussions": the threads, oldest first}}. */
    private JSONObject discussion(Map<String, String> params) throws Exception {
        return comments(listing(params), null);
    }

    /** item/discussion_child.php: token, hl, view_uid, discussion_view_uid -> the thread's replies, as item/discussion. */
    private JSONObject discussionChild(Map<String, String> params) throws Exception {
        JSONObject listing = listing(params);
        return comments(listing, thread(listing, params).getString("view_uid"));
    }

    /** item/discussion_add.php: token, hl, view_uid, comment -> {}; a new thread on the listing. */
    private JSONObject discussionAdd(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        return addComment(user, listing(params), null, params.get("comment"));
    }

    /** item/discussion_child_add.php: token, hl, view_uid, discussion_view_uid, comment -> {}; a reply in the thread. */
    private JSONObject discussionChildAdd(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject listing = listing(params);
        return addComment(user, listing, thread(listing, params).getString("view_uid"), params.get("comment"));
    }

    /** The listing named by view_uid; an unknown one is refused. */
    private JSONObject listing(Map<String, String> params) throws Refused {
        JSONObject listing = store.find("listings", "view_uid", params.get("view_uid"));
        if (listing == null) {
            throw new Refused("Item not found");
        }
        return listing;
    }

    /** The thread (top-level comment) of the listing named by discussion_view_uid; an unknown one is refused. */
    private JSONObject thread(JSONObject listing, Map<String, String> params) throws Exception {
        JSONObject thread = store.find("discussions", "view_uid", params.get("discussion_view_uid"));
        if (thread == null || !thread.isNull("parent") || !thread.getString("listing").equals(listing.getString("view_uid"))) {
            throw new Refused("Discussion not found");
        }
        return thread;
    }

    /** The comments of the listing under the parent (null = the threads) as Comment records, oldest first. */
    private JSONObject comments(JSONObject listing, String parent) throws JSONException {
        JSONObject shop = store.find("shops", "view_uid", listing.getString("shop"));
        JSONArray out = new JSONArray();
        for (JSONObject comment : store.all("discussions", "listing", listing.getString("view_uid"))) {
            if (String.valueOf(comment.opt("parent")).equals(String.valueOf(parent))) {
                // type 1 is the shop answering: shown with the shop's name and icon (api.md §2)
                JSONObject author = store.find("users", "view_uid", comment.getString("user"));
                boolean byShop = comment.optInt("type") == 1;
                JSONObject c = new JSONObject().put("photo", byShop ? shop.getString("icon") : author.getString("photo"))
                        .put("name", byShop ? shop.getString("name") : author.getString("name"));
                ShopServer.copy(comment, c, "view_uid", "comment", "type", "creation_date");
                out.put(c);
            }
        }
        return ok().put("discussion", new JSONObject().put("discussions", out));
    }

    /** Stores a comment by the user; the owner of the listing's shop answers as the shop (type 1). */
    private JSONObject addComment(JSONObject user, JSONObject listing, String parent, String comment) throws JSONException {
        boolean owner = user.getString("view_uid").equals(store.find("shops", "view_uid", listing.getString("shop")).opt("owner"));
        store.table("discussions").put(new JSONObject().put("view_uid", Store.newId()).put("listing", listing.getString("view_uid"))
                .put("parent", parent != null ? parent : JSONObject.NULL).put("user", user.getString("view_uid"))
                .put("comment", comment).put("type", owner ? 1 : 0).put("creation_date", Store.now()));
        return ok();
    }

    /** Review records as the app's Review shape: the reviewer's photo and name, comment, rating, image..image5. */
    private JSONArray reviews(List<JSONObject> reviews) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject review : reviews) {
            JSONObject reviewer = store.find("users", "view_uid", review.getString("user"));
            JSONObject r = new JSONObject().put("photo", reviewer.getString("photo")).put("name", reviewer.getString("name"));
            ShopServer.copy(review, r, "comment", "rating");
            JSONArray images = review.optJSONArray("images");
            for (int n = 0; images != null && n < images.length(); n++) {
                r.put(IMAGE_KEYS[n], images.getString(n));
            }
            out.put(r);
        }
        return out;
    }

    private static int averageRating(List<JSONObject> reviews) {
        int sum = 0;
        for (JSONObject review : reviews) {
            sum += review.optInt("rating");
        }
        return reviews.isEmpty() ? 0 : Math.round((float) sum / reviews.size());
    }
}
