/*
 * Parses message records from JSON, and parseList turns each array object into a Message with
 * parse type 0, the only type that reads any keys.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    public String content;
    public String creationDate;
    public int role;
    public String viewUid;
    public int type;

    /**
     * The type parameter only selects parsing and shadows the field, so this.type is set from the
     * JSON type key. Any parameter other than 0 leaves every field null or 0, and a failed read
     * keeps the fields set before it.
     */
    public Message(JSONObject json, int type) {
        if (type == 0) {
            try {
                this.content = !json.isNull("content") ? json.getString("content") : null;
                this.creationDate = !json.isNull("creation_date") ? json.getString("creation_date") : null;
                this.role = !json.isNull("role") ? json.getInt("role") : 0;
                this.type = !json.isNull("type") ? json.getInt("type") : 0;
                this.viewUid = !json.isNull("view_uid") ? json.getString("view_uid") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<Message> parseList(JSONArray data) {
        ArrayList<Message> temp = new ArrayList<>();

        // Entries that are not JSON objects are dropped with a printed trace instead of stopping
        // the loop, so the list can be shorter than data.
        for (int i = 0; i < data.length(); i++) {
            try {
                Message message = new Message(data.getJSONObject(i), 0);
                temp.add(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }
}
