/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from the
 * real server. This file serves the chat's area.
 */
package shopserver;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat: conversations, messages and opening an order from the chat. A conversation record links
 * its two parties as {"user": view_uid} or {"shop": view_uid}; its messages (oldest first) name
 * their author by the index of a party, with type 0 text or 1 image (content = the image's URL).
 */
final class ChatApi extends Api {

    ChatApi(ShopServer server, Store store) {
        super(server, store);
    }

    @Override
    void register(Map<String, ShopServer.Handler> endpoints) {
        endpoints.put("message/get", params -> conversation(params, -1));
        endpoints.put("message/send", params -> conversation(params, 0));
        endpoints.put("message/upload_image", params -> conversation(params, 1));
        endpoints.put("message/remove_message", this::removeMessage);
        endpoints.put("basic/open_order", this::openOrder);
    }

    /**
     * message/get (type -1), send (type 0, input) and upload_image (type 1, image, image_type): token,
     * hl, from_type, from_view_uid, to_type, to_view_uid -> {"message": the whole conversation}. The
     * uploaded image is stored under messageimage/ and the message's content is its absolute URL.
     */
    private JSONObject conversation(Map<String, String> params, int type) throws JSONException, Refused {
        JSONObject from = from(params);
        JSONObject to = to(params);
        JSONObject conversation = find(from, to);
        if (type >= 0) {
            String content = type == 0 ? params.get("input")
                    : server.imageUrl("messageimage", server.upload("messageimage", params.get("image"), params.get("image_type")));
            if (conversation == null) {
                conversation = new JSONObject().put("view_uid", Store.newId())
                        .put("parties", new JSONArray().put(from).put(to)).put("messages", new JSONArray());
                store.table("conversations").put(conversation);
            }
            conversation.getJSONArray("messages").put(new JSONObject().put("view_uid", Store.newId())
                    .put("author", index(conversation, from)).put("type", type).put("content", content)
                    .put("creation_date", Store.now()));
        }
        return ok().put("message", answer(params, conversation, from, to));
    }

    /** message/remove_message: as message/get plus view_uid; only the caller's side's own messages go. */
    private JSONObject removeMessage(Map<String, String> params) throws JSONException, Refused {
        JSONObject from = from(params);
        JSONObject to = to(params);
        JSONObject conversation = find(from, to);
        JSONArray messages = conversation != null ? conversation.getJSONArray("messages") : new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("view_uid").equals(params.get("view_uid"))) {
                if (messages.getJSONObject(i).getInt("author") != index(conversation, from)) {
                    return error("You can only remove your own messages");
                }
                messages.remove(i);
                return ok().put("message", answer(params, conversation, from, to));
            }
        }
        return error("Message not found");
    }

    /**
     * basic/open_order: token, hl, order_no -> {"order": {status, unique_id, order_status}}, status 0
     * for the order's customer, 2 for its shop's owner or its driver, 1 (not allowed) for others;
     * order_status as a JSON string.
     */
    private JSONObject openOrder(Map<String, String> params) throws JSONException, Refused {
        JSONObject user = caller(params);
        JSONObject order = store.find("orders", "order_no", params.get("order_no"));
        if (order == null) {
            return error("Order not found");
        }
        String me = user.getString("view_uid");
        JSONObject shop = store.find("shops", "view_uid", order.getString("shop"));
        int status = order.getString("user").equals(me) ? 0
                : me.equals(shop.optString("owner")) || me.equals(order.optString("driver")) ? 2 : 1;
        return ok().put("order", new JSONObject().put("status", status).put("unique_id", order.getString("unique_id"))
                .put("order_status", String.valueOf(order.getInt("order_status"))));
    }

    /** The caller's side: the caller (user types 0 and 2, view uid "-" or their own) or a shop they own. */
    private JSONObject from(Map<String, String> params) throws JSONException, Refused {
        JSONObject user = caller(params);
        String viewUid = params.get("from_view_uid");
        if (isUser(params.get("from_type"))) {
            if (!"-".equals(viewUid) && !user.getString("view_uid").equals(viewUid)) {
                throw new Refused("Conversation not found");
            }
            return new JSONObject().put("user", user.getString("view_uid"));
        }
        JSONObject shop = store.find("shops", "view_uid", viewUid);
        if (shop == null || !user.getString("view_uid").equals(shop.optString("owner"))) {
            throw new Refused("Conversation not found");
        }
        return new JSONObject().put("shop", viewUid);
    }

    /** The other party, a user or a shop that exists. */
    private JSONObject to(Map<String, String> params) throws JSONException, Refused {
        String kind = isUser(params.get("to_type")) ? "user" : "shop";
        if (store.find(kind + "s", "view_uid", params.get("to_view_uid")) == null) {
            throw new Refused("Conversation not found");
        }
        return new JSONObject().put(kind, params.get("to_view_uid"));
    }

    /** Chat participant types 0 and 2 are users, any other a shop (api.md §2). */
    private static boolean isUser(String type) {
        return "0".equals(type) || "2".equals(type);
    }

    /** The conversation between the two parties, or null. */
    private JSONObject find(JSONObject a, JSONObject b) throws JSONException {
        JSONArray conversations = store.table("conversations");
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversation = conversations.getJSONObject(i);
            if (index(conversation, a) >= 0 && index(conversation, b) >= 0) {
                return conversation;
            }
        }
        return null;
    }

    /** The index of the party in the conversation's parties, or -1. */
    private static int index(JSONObject conversation, JSONObject party) throws JSONException {
        JSONArray parties = conversation.getJSONArray("parties");
        for (int i = 0; i < parties.length(); i++) {
            if (parties.getJSONObject(i).toString().equals(party.toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The conversation as the app reads it (api.md §12): title, both parties' names, images and
     * types as sent, and the messages newest first; role 1 marks the caller's side's own ones.
     */
    private JSONObject answer(Map<String, String> params, JSONObject conversation, JSONObject from, JSONObject to) throws JSONException {
        JSONObject fromRecord = record(from);
        JSONObject toRecord = record(to);
        JSONArray messages = new JSONArray();
        JSONArray stored = conversation != null ? conversation.getJSONArray("messages") : new JSONArray();
        for (int i = stored.length() - 1; i >= 0; i--) {
            JSONObject message = stored.getJSONObject(i);
            JSONObject out = new JSONObject().put("role", message.getInt("author") == index(conversation, from) ? 1 : 0);
            ShopServer.copy(message, out, "view_uid", "type", "content", "creation_date");
            messages.put(out);
        }
        return new JSONObject().put("title", toRecord.getString("name"))
                .put("from_name", fromRecord.getString("name")).put("from_image", image(fromRecord))
                .put("from_type", Integer.parseInt(params.get("from_type")))
                .put("to_name", toRecord.getString("name")).put("to_image", image(toRecord))
                .put("to_type", Integer.parseInt(params.get("to_type")))
                .put("messages", messages);
    }

    /** The user or shop record of a party. */
    private JSONObject record(JSONObject party) throws JSONException {
        return party.has("user") ? store.find("users", "view_uid", party.getString("user"))
                : store.find("shops", "view_uid", party.getString("shop"));
    }

    /** A user's photo (under userphoto/) or a shop's icon (under appicon/). */
    private static String image(JSONObject record) {
        return record.has("photo") ? record.optString("photo") : record.optString("icon");
    }
}
