/*
 * Stand-in for the shop's server, written from the app's API use (/work/shared/api.md), not from
 * the real server. This class is the HTTP side: the conventions of api.md §1, the image files of
 * §15 and the endpoints implemented so far.
 */
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every endpoint is POST {@code /api/v3/<path>.php} with a form body, and answers HTTP 200 with
 * {@code {"error":false,...}} or {@code {"error":true,"error_msg":"..."}}. Images are GET
 * {@code /api/<folder>/<file>}. Handlers run one at a time on the server's single thread.
 */
public class ShopServer {

    /** Listings per page of a listing component (app/view gives page 1, app/view_list the next). */
    static final int PAGE_SIZE = 4;

    private static final List<String> IMAGE_FOLDERS = Arrays.asList("userphoto", "appicon", "appslider",
            "compicon", "compbackground", "listimage", "appsplash", "reviewimage");
    /** AppInfo category 7 settings copied from the shop record when present. */
    private static final String[] APP_KEYS = {"view_uid", "name", "icon", "layout", "header", "navigation",
            "color_custom", "color_custom_flag", "premium_flag", "admob_flag", "admob_app_id", "admob_ad_unit_id",
            "splash_flag", "splash_color", "splash_logo", "splash_type", "search_box", "num_list", "color_font",
            "slider_interval", "hide_login", "search_hint", "color_icon", "hide_message", "driver_flag"};
    /** L6 keys copied from the listing record when present. */
    private static final String[] LISTING_KEYS = {"view_uid", "title", "content", "type", "price", "weight", "sold",
            "seen", "min_price", "courrier_type", "driver_flag", "max_distance", "origin_lat", "origin_lng",
            "origin_address", "destination_lat", "destination_lng", "destination_address", "hide_info_like",
            "hide_info", "hide_info_seller", "hide_info_product", "hide_info_rating", "hide_info_message",
            "hide_info_menu"};
    private static final String[] IMAGE_KEYS = {"image", "image2", "image3", "image4", "image5"};

    interface Handler {
        JSONObject handle(Map<String, String> params) throws Exception;
    }

    private final Store store;
    private final Map<String, Handler> endpoints = new HashMap<>();
    private HttpServer server;

    public ShopServer(File seedFile) {
        try {
            store = new Store(seedFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad seed file " + seedFile, e);
        }
        endpoints.put("app/view", this::appView);
        endpoints.put("app/view_list", this::appViewList);
        endpoints.put("basic/login", this::login);
        endpoints.put("item/view", this::itemView);
    }

    public void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        new ShopServer(new File("stubs/server/seed.json")).start(port);
        System.out.println("Shop server on http://127.0.0.1:" + port + "/api/v3/");
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler = path.startsWith("/api/v3/") && path.endsWith(".php")
                    ? endpoints.get(path.substring("/api/v3/".length(), path.length() - ".php".length())) : null;
            String[] image = path.split("/", -1); // "", "api", folder, file
            if (handler != null) {
                byte[] body = handler.handle(form(exchange)).toString().getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json; charset=UTF-8", body);
            } else if (image.length == 4 && image[1].equals("api") && IMAGE_FOLDERS.contains(image[2]) && !image[3].isEmpty()) {
                send(exchange, 200, "image/png", Images.png(image[3]));
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.US_ASCII).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", message);
    }

    /** Copies the keys the source has (JSON null included). */
    private static void copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    // ---- endpoints -------------------------------------------------------------------------------

    /** app/view.php: token, hl, appuid -> {"app": AppInfo category 7}. */
    private JSONObject appView(Map<String, String> params) throws JSONException {
        JSONObject shop = store.find("shops", "view_uid", params.get("appuid"));
        if (shop == null) {
            return error("App not found");
        }
        JSONObject app = new JSONObject();
        copy(shop, app, APP_KEYS);
        JSONArray components = new JSONArray();
        boolean purchasable = false;
        JSONArray shopComponents = shop.getJSONArray("components");
        for (int i = 0; i < shopComponents.length(); i++) {
            JSONObject component = shopComponents.getJSONObject(i);
            JSONObject out = new JSONObject().put("seq", i + 1);
            copy(component, out, "view_uid", "name", "icon", "attr1", "attr2", "category", "background", "alpha");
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

    /** basic/login.php: username (e-mail or username), password -> {"token", "message"}. */
    private JSONObject login(Map<String, String> params) throws JSONException {
        String token = store.login(params.get("username"), params.get("password"));
        if (token == null) {
            return error("Wrong username or password");
        }
        return ok().put("token", token).put("message", "Welcome, " + store.user(token).getString("name"));
    }

    /** item/view.php: token, hl, view_uid -> {"list": L6}. */
    private JSONObject itemView(Map<String, String> params) throws JSONException {
        JSONObject listing = store.find("listings", "view_uid", params.get("view_uid"));
        if (listing == null) {
            return error("Item not found");
        }
        return ok().put("list", detail(listing, store.user(params.get("token"))));
    }

    // ---- shapes (api.md §3) ----------------------------------------------------------------------

    private static int numPage(int count) {
        return (count + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /** Page n (from 1) of a listing component, as L-cards; empty past the last page. */
    private JSONArray page(JSONObject component, int n) throws JSONException {
        JSONArray ids = component.getJSONArray("list");
        JSONArray cards = new JSONArray();
        for (int i = (n - 1) * PAGE_SIZE; i < Math.min(n * PAGE_SIZE, ids.length()); i++) {
            JSONObject listing = store.find("listings", "view_uid", ids.getString(i));
            JSONObject shop = store.find("shops", "view_uid", listing.getString("shop"));
            JSONObject card = new JSONObject().put("image", listing.getJSONArray("images").getString(0))
                    .put("currency", shop.getString("currency")).put("purchasable", listing.optInt("purchasable"));
            copy(listing, card, "view_uid", "title", "price", "type");
            cards.put(card);
        }
        return cards;
    }

    /** The L6 item detail, with flag_like for the given user (null = logged out). */
    private JSONObject detail(JSONObject listing, JSONObject user) throws JSONException {
        String id = listing.getString("view_uid");
        JSONObject shop = store.find("shops", "view_uid", listing.getString("shop"));
        JSONObject out = new JSONObject();
        copy(listing, out, LISTING_KEYS);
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
            copy(review, r, "comment", "rating");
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
