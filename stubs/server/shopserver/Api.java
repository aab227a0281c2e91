/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. The base of the area files: each area of the app (home, item, cart, order,
 * account, chat, courier) keeps its endpoints in its own subclass.
 */
package shopserver;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** One area's endpoints on the shared store. */
abstract class Api {

    final ShopServer server;
    final Store store;

    Api(ShopServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** Puts this area's endpoints, by path without "api/v3/" and ".php" (e.g. "item/like"). */
    abstract void register(Map<String, ShopServer.Handler> endpoints);

    static JSONObject ok() throws JSONException {
        return ShopServer.ok();
    }

    static JSONObject error(String message) throws JSONException {
        return ShopServer.error(message);
    }

    /** The caller of a per-user endpoint (api.md §1): a logged-out or unknown token is refused. */
    JSONObject caller(Map<String, String> params) throws Refused {
        JSONObject user = store.user(params.get("token"));
        if (user == null) {
            throw new Refused("Please log in first");
        }
        return user;
    }

    /** A request the server turns down: answered as {"error":true,"error_msg":message}. */
    static final class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }
}
