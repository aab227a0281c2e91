/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the home's area.
 */
package shopserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The home: the app view, its listing pages, product search and the push token. */
final class HomeApi extends Api {

    /** Listings per page of a listing component (app/view gives page 1, app/view_list the next). */
    static final int PAGE_SIZE = 4;
    /** AppInfo category 7 settings copied from the shop record when present. */
    private static final String[] APP_KEYS = {"view_uid", "name", "icon", "layout", "header", "navigation",
            "color_custom", "color_custom_flag", "premium_flag", "admob_flag", "admob_app_id", "admob_ad_unit_id",
            "splash_flag", "splash_color", "splash_logo", "splash_type", "search_box", "num_list", "color_font",
            "slider_interval", "hide_login", "search_hint", "color_icon", "hide_message", "driver_flag"};

    HomeApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {
        endpoints.put("app/view", this::appView);
        endpoints.put("app/view_list", this::appViewList);
        endpoints.put("search/product_app", this::searchProductApp);
        endpoints.put("basic/firebase_refresh_token", this::firebaseRefreshToken);
    }

    /** app/view.php: token, hl, appuid -> {"app": AppInfo category 7}. */
    private JSONObject appView(Map<String, String> params) throws JSONException {
        JSONObject shop = store.find("shops", "view_uid", params.get("appuid"));
        if (shop == null) {
            return error("App not found");
        }
        JSONObject app = new JSONObject();
        ShopServer.copy(shop, app, APP_KEYS);
        JSONArray components = new JSONArray();
        boolean purchasable = false;
        JSONArray shopComponents = shop.getJSONArray("components");
        for (int i = 0; i < shopComponents.length(); i++) {
            JSONObject component = shopComponents.getJSONObject(i);
            JSONObject out = new JSONObject().put("seq", i + 1);
            ShopServer.copy(component, out, "view_uid", "name", "icon", "attr1", "attr2", "category", "background", "alpha");
            if (component.getInt("category") == 1) {
                int count = component.getJSONArray("list").length();
                out.put("list", page(component, 1)).put("list_count", count)
                        .put("numPage", numPage(count)).put("currentPage", Math.min(1, numPage(count)));
                for (int n = 0; n < count; n++) {
                    purchasable |= store.find("listings", "view_uid", component.getJSONArray("list").getString(n))
                            .optInt("purchasable") == 1;
                }
            } else if (component.getInt("category") == 4) {
                out.put("cta", component.getJSONArray("cta"));
            }
            components.put(out);
        }
        app.put("components", components);
        app.put("slider", shop.getJSONArray("slider"));
        app.put("purchasable", purchasable);
        JSONObject user = store.user(params.get("token"));
        if (user != null) {
            app.put("driver_status", user.optInt("driver_status")).put("driver_type", user.optInt("driver_type"));
        }
        return ok().put("app", app);
    }

    /** app/view_list.php: component_view_uid, currentPage -> {"lists": {list, currentPage, numPage}}. */
    private JSONObject appViewList(Map<String, String> params) throws JSONException {
        JSONObject component = store.component(params.get("component_view_uid"));
        if (component == null || component.getInt("category") != 1) {
            return error("List not found");
        }
        int next = Integer.parseInt(params.get("currentPage")) + 1;
        JSONObject lists = new JSONObject().put("list", page(component, next)).put("currentPage", next)
                .put("numPage", numPage(component.getJSONArray("list").length()));
        return ok().put("lists", lists);
    }

    private static int numPage(int count) {
        return (count + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /** Page n (from 1) of a listing component, as L-cards; empty past the last page. */
    private JSONArray page(JSONObject component, int n) throws JSONException {
        JSONArray ids = component.getJSONArray("list");
        JSONArray cards = new JSONArray();
        for (int i = (n - 1) * PAGE_SIZE; i < Math.min(n * PAGE_SIZE, ids.length()); i++) {
            cards.put(card(store.find("listings", "view_uid", ids.getString(i))));
        }
        return cards;
    }

    private JSONObject card(JSONObject listing) throws JSONException {
        JSONObject shop = store.find("shops", "view_uid", listing.getString("shop"));
        JSONObject card = new JSONObject().put("image", listing.getJSONArray("images").getString(0))
                .put("currency", shop.getString("currency")).put("purchasable", listing.optInt("purchasable"));
        ShopServer.copy(listing, card, "view_uid", "title", "price", "type");
        return card;
    }

    /**
     * search/product_app.php: token, hl, appuid, currentPage, searchQuery (absent = all), searchCode
     * -> {"products": {item, currentPage, numPage}}. The shop's listings (its own and those its
     * listing components show) whose title holds the query, sorted by searchCode: 0 most sold,
     * 1 latest (the listings table keeps the order they were added in), 2 cheapest, 3 dearest.
     */
    private JSONObject searchProductApp(Map<String, String> params) throws JSONException {
        JSONObject shop = store.find("shops", "view_uid", params.get("appuid"));
        if (shop == null) {
            return error("App not found");
        }
        Set<String> shown = new HashSet<>();
        JSONArray components = shop.getJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            JSONArray list = components.getJSONObject(i).optJSONArray("list");
            for (int n = 0; list != null && n < list.length(); n++) {
                shown.add(list.getString(n));
            }
        }
        String query = params.containsKey("searchQuery") ? params.get("searchQuery").toLowerCase(Locale.ROOT) : "";
        JSONArray listings = store.table("listings");
        List<JSONObject> hits = new ArrayList<>();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            boolean ofShop = shown.contains(listing.getString("view_uid")) || shop.getString("view_uid").equals(listing.optString("shop"));
            if (ofShop && listing.getString("title").toLowerCase(Locale.ROOT).contains(query)) {
                hits.add(0, listing);
            }
        }
        // hits is newest first; List.sort is stable, so equal keys stay newest first.
        int code = Integer.parseInt(params.get("searchCode"));
        if (code == 0) {
            hits.sort(Comparator.comparingLong((JSONObject listing) -> listing.optLong("sold")).reversed());
        } else if (code == 2) {
            hits.sort(Comparator.comparingLong(listing -> listing.optLong("price")));
        } else if (code == 3) {
            hits.sort(Comparator.comparingLong((JSONObject listing) -> listing.optLong("price")).reversed());
        }
        int next = Integer.parseInt(params.get("currentPage")) + 1;
        JSONArray items = new JSONArray();
        for (int i = (next - 1) * PAGE_SIZE; i < Math.min(next * PAGE_SIZE, hits.size()); i++) {
            items.put(card(hits.get(i)));
        }
        JSONObject products = new JSONObject().put("item", items).put("currentPage", next).put("numPage", numPage(hits.size()));
        return ok().put("products", products);
    }

    /** basic/firebase_refresh_token.php: token ("-" allowed), hl, firebase_token, appuid. */
    private JSONObject firebaseRefreshToken(Map<String, String> params) throws JSONException {
        JSONObject user = store.user(params.get("token"));
        if (user != null) {
            JSONArray tokens = user.optJSONArray("firebase_tokens");
            if (tokens == null) {
                tokens = new JSONArray();
                user.put("firebase_tokens", tokens);
            }
            boolean known = false;
            for (int i = 0; i < tokens.length(); i++) {
                known |= tokens.getString(i).equals(params.get("firebase_token"));
            }
            if (!known) {
                tokens.put(params.get("firebase_token"));
            }
        }
        return ok();
    }
}
