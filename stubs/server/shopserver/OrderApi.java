/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the orders and payments area.
 */
package shopserver;

import java.util.Map;

/** Orders and payments: the order history and screens, state moves, tracking, reviews and complaints. */
final class OrderApi extends Api {

    OrderApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {

    }
}
