/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the account's area.
 */
package shopserver;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The account: login, profile, settings, balance and the user's discussions. */
final class AccountApi extends Api {

    AccountApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {
        endpoints.put("basic/login", this::login);
    }

    /** basic/login.php: username (e-mail or username), password -> {"token", "message"}. */
    private JSONObject login(Map<String, String> params) throws JSONException {
        String token = store.login(params.get("username"), params.get("password"));
        if (token == null) {
            return error("Wrong username or password");
        }
        return ok().put("token", token).put("message", "Welcome, " + store.user(token).getString("name"));
    }
}
