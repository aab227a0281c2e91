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
        JSONArray reviewsOut = new JSONArray();
        for (JSONObject review : reviews) {
            JSONObject reviewer = store.find("users", "view_uid", review.getString("user"));
            JSONObject r = new JSONObject().put("photo", reviewer.getString("photo")).put("name", reviewer.getString("name"));
            ShopServer.copy(review, r, "comment", "rating");
            JSONArray images = review.optJSONArray("images");
            for (int n = 0; images != null && n < images.length(); n++) {
                r.put(IMAGE_KEYS[n], images.getString(n));
            }
            reviewsOut.put(r);
        }
        List<JSONObject> shopReviews = new ArrayList<>();
        for (JSONObject shopListing : store.all("listings", "shop", shop.getString("view_uid"))) {
            shopReviews.addAll(store.all("reviews", "listing", shopListing.getString("view_uid")));
        }
        int threads = 0;
        for (JSONObject discussion : store.all("discussions", "listing", id)) {
            threads += discussion.isNull("parent") ? 1 : 0;
        }
        out.put("reviews", reviewsOut).put("review_count", reviews.size())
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

    private static int averageRating(List<JSONObject> reviews) {
        int sum = 0;
        for (JSONObject review : reviews) {
            sum += review.optInt("rating");
        }
        return reviews.isEmpty() ? 0 : Math.round((float) sum / reviews.size());
    }
}
