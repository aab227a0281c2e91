/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the cart and checkout area.
 */
package shopserver;

import java.util.Map;

/** Cart and checkout: the cart, addresses, regions, couriers, payment types and new orders. */
final class CartApi extends Api {

    CartApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {

    }
}
