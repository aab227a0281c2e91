/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the courier and driver area.
 */
package shopserver;

import java.util.Map;

/** Courier trips and the driver side: routes, fares, trip orders, drivers and live positions. */
final class CourierApi extends Api {

    CourierApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {

    }
}
