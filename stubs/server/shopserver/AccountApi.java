/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the account's area.
 */
package shopserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The account: login, profile, settings, balance and the user's discussions. */
final class AccountApi extends Api {

    /** Order categories of the balance orders; 5 opens the plain order detail (api.md §2). */
    static final int TOPUP_CATEGORY = 4;
    static final int WITHDRAW_CATEGORY = 5;

    AccountApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {
        endpoints.put("basic/login", this::login);
        endpoints.put("basic/verify_email", this::verifyEmail);
        endpoints.put("account/profile", this::profile);
        endpoints.put("account/profile_view", this::profileView);
        endpoints.put("account/profile_update", this::profileUpdate);
        endpoints.put("account/upload_photo", this::uploadPhoto);
        endpoints.put("account/password_view", this::passwordView);
        endpoints.put("account/password_update", this::passwordUpdate);
        // The shipment tab edits the same user address as the address book (myuser/*), in CartApi.
        CartApi addressBook = new CartApi(server, store);
        endpoints.put("account/shipment_view", addressBook::viewAddress);
        endpoints.put("account/shipment_update", addressBook::updateAddress);
        endpoints.put("account/balance_view", this::balanceView);
        endpoints.put("order/checkout_topup", this::checkoutTopup);
        endpoints.put("order/checkout_withdraw", this::checkoutWithdraw);
        endpoints.put("account/discussion_view", this::discussionView);
    }

    /** basic/login.php: username (e-mail or username), password -> {"token", "message"}. */
    private JSONObject login(Map<String, String> params) throws JSONException {
        String token = store.login(params.get("username"), params.get("password"));
        if (token == null) {
            return error("Wrong username or password");
        }
        return ok().put("token", token).put("message", "Welcome, " + store.user(token).getString("name"));
    }

    /** basic/verify_email.php: notes that a verification mail went to the user's e-mail. */
    private JSONObject verifyEmail(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        user.put("verification_sent", Store.now());
        return ok().put("message", "A verification e-mail has been sent to " + user.getString("email"));
    }

    /** account/profile.php: token, appuid -> {"profile": U0} with the balance in the shop. */
    private JSONObject profile(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject shop = store.find("shops", "view_uid", params.get("appuid"));
        return ok().put("profile", profileOf(user, shop));
    }

    /** U0: the user's profile, the shops they own and their balance in the shop. */
    private JSONObject profileOf(JSONObject user, JSONObject shop) throws JSONException {
        JSONObject out = new JSONObject();
        ShopServer.copy(user, out, "photo", "username", "name", "bio", "verified_email", "need_verified_email", "balance_flag");
        JSONArray apps = new JSONArray();
        for (JSONObject owned : store.all("shops", "owner", user.getString("view_uid"))) {
            apps.put(new JSONObject().put("view_uid", owned.get("view_uid")).put("name", owned.get("name")).put("icon", owned.get("icon")));
        }
        long total = 0;
        for (JSONObject transaction : transactions(user, shop)) {
            total += transaction.getLong("amount");
        }
        return out.put("apps", apps).put("balance_total", total)
                .put("app_name", shop.getString("name")).put("currency", shop.getString("currency"));
    }

    /** The user's balance transactions in the shop, newest first. */
    private List<JSONObject> transactions(JSONObject user, JSONObject shop) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject transaction : store.all("transactions", "user", user.getString("view_uid"))) {
            if (transaction.getString("shop").equals(shop.getString("view_uid"))) {
                found.add(transaction);
            }
        }
        found.sort((a, b) -> b.optString("creation_date").compareTo(a.optString("creation_date")));
        return found;
    }

    /** account/profile_view.php: token -> {"account": U1}. */
    private JSONObject profileView(Map<String, String> params) throws Exception {
        JSONObject account = new JSONObject();
        ShopServer.copy(caller(params), account, "photo", "username", "name", "bio", "email", "phone", "change_username", "subscribe");
        return ok().put("account", account);
    }

    /**
     * account/profile_update.php: name, email, username, phone, bio, subscribe. The e-mail and
     * username must be nobody else's; a set e-mail and a changed username stay as they are.
     */
    private JSONObject profileUpdate(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        String id = user.getString("view_uid");
        for (String key : new String[]{"email", "username"}) {
            for (JSONObject other : store.all("users", key, params.get(key))) {
                if (!other.getString("view_uid").equals(id)) {
                    return error("The " + (key.equals("email") ? "e-mail" : key) + " " + params.get(key) + " is already taken");
                }
            }
        }
        if (user.isNull("email") || user.optString("email").isEmpty()) {
            user.put("email", params.get("email"));
        }
        if (user.optInt("change_username") == 0 && !params.get("username").equals(user.optString("username"))) {
            user.put("username", params.get("username")).put("change_username", 1);
        }
        user.put("name", params.get("name")).put("phone", params.get("phone")).put("bio", params.get("bio"))
                .put("subscribe", Integer.parseInt(params.get("subscribe")));
        return ok().put("account", new JSONObject().put("view_uid", id).put("name", user.getString("name")));
    }

    /** account/upload_photo.php: image (base64), image_type -> the user's new photo. */
    private JSONObject uploadPhoto(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        user.put("photo", server.upload("userphoto", params.get("image"), params.get("image_type")));
        return ok();
    }

    /** account/password_view.php: token -> {"user_password": {"updated"}}. */
    private JSONObject passwordView(Map<String, String> params) throws Exception {
        return ok().put("user_password", new JSONObject().put("updated", caller(params).optInt("updated")));
    }

    /** account/password_update.php: old_password (once a password was set), new_password. */
    private JSONObject passwordUpdate(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        if (user.optInt("updated") > 0 && !user.optString("password").equals(params.get("old_password"))) {
            return error("The old password is wrong");
        }
        user.put("password", params.get("new_password")).put("updated", user.optInt("updated") + 1);
        return ok();
    }

    /** account/balance_view.php: token, appuid -> {"balance": [Transaction], "profile": U0}. */
    private JSONObject balanceView(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject shop = store.find("shops", "view_uid", params.get("appuid"));
        JSONArray balance = new JSONArray();
        for (JSONObject transaction : transactions(user, shop)) {
            JSONObject row = new JSONObject().put("currency", shop.getString("currency"));
            balance.put(row);
            ShopServer.copy(transaction, row, "creation_date", "note", "category", "amount");
        }
        return ok().put("balance", balance).put("profile", profileOf(user, shop));
    }

    /** order/checkout_topup.php: value, appuid -> a top-up order awaiting a bank transfer by its deadline. */
    private JSONObject checkoutTopup(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject shop = store.find("shops", "view_uid", params.get("appuid"));
        JSONObject order = balanceOrder(user, shop, TOPUP_CATEGORY, "Balance top-up", Integer.parseInt(params.get("value")));
        CartApi.payBy(order, shop).put("order_status", 1).put("payment_type", 3)
                .put("confirmation_code", String.valueOf(100 + Math.abs(order.getString("unique_id").hashCode()) % 900));
        return ok().put("order_unique_id", order.getString("unique_id"));
    }

    /**
     * order/checkout_withdraw.php: value, note, appuid -> a withdrawal order; the amount, which
     * must be within the balance, leaves the balance at once.
     */
    private JSONObject checkoutWithdraw(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        JSONObject shop = store.find("shops", "view_uid", params.get("appuid"));
        int value = Integer.parseInt(params.get("value"));
        if (value > profileOf(user, shop).getLong("balance_total")) {
            return error("The amount is more than your balance");
        }
        JSONObject order = balanceOrder(user, shop, WITHDRAW_CATEGORY, "Balance withdrawal", value);
        order.put("note", params.get("note")).put("withdrawal_flag", 1);
        store.table("transactions").put(new JSONObject().put("user", user.getString("view_uid"))
                .put("shop", shop.getString("view_uid")).put("creation_date", order.getString("creation_date"))
                .put("note", params.get("note")).put("category", WITHDRAW_CATEGORY).put("amount", -value)
                .put("order", order.getString("unique_id")));
        return ok().put("order_unique_id", order.getString("unique_id"));
    }

    /** A new order of the user at the shop with one line of the amount. */
    private JSONObject balanceOrder(JSONObject user, JSONObject shop, int category, String title, int value) throws JSONException {
        JSONObject order = store.newOrder(user, shop, category);
        order.put("total_item", 1).put("subtotal", value).put("freight_charge", 0).put("total_price", value)
                .put("use_expedition", 0);
        order.getJSONArray("lines").put(new JSONObject().put("title", title).put("image", shop.getString("icon"))
                .put("currency", shop.getString("currency")).put("price", value).put("quantity", 1).put("category", category));
        return order;
    }

    /**
     * account/discussion_view.php: token -> {"discussion": [Comment cat 1]}: the user's comments,
     * newest first, each under the view_uid of its thread and with its listing.
     */
    private JSONObject discussionView(Map<String, String> params) throws Exception {
        JSONObject user = caller(params);
        List<JSONObject> comments = store.all("discussions", "user", user.getString("view_uid"));
        comments.sort((a, b) -> b.optString("creation_date").compareTo(a.optString("creation_date")));
        JSONArray out = new JSONArray();
        for (JSONObject comment : comments) {
            JSONObject listing = store.find("listings", "view_uid", comment.getString("listing"));
            out.put(new JSONObject().put("view_uid", comment.isNull("parent") ? comment.get("view_uid") : comment.get("parent"))
                    .put("photo", user.get("photo")).put("name", user.get("name")).put("comment", comment.get("comment"))
                    .put("type", comment.opt("type")).put("creation_date", comment.opt("creation_date"))
                    .put("list_title", listing.get("title")).put("list_image", listing.getJSONArray("images").get(0))
                    .put("list_view_uid", listing.get("view_uid")));
        }
        return ok().put("discussion", out);
    }
}
