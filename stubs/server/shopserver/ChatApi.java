/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the chat's area.
 */
package shopserver;

import java.util.Map;

/** Chat: conversations, messages and opening an order from the chat. */
final class ChatApi extends Api {

    ChatApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {

    }
}
