/*
 * Parses tracking entries, each a description, date and time taken from the manifest_ keys, and
 * turns a JSON array into a list of them in array order.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track {
    public String description;
    public String date;
    public String time;

    /**
     * Only type 0 reads the JSON. Any other value leaves all three fields null, and a failed read
     * keeps the fields set before it.
     */
    public Track(JSONObject json, int type) {
        if (type == 0) {
            try {
                this.description = !json.isNull("manifest_description") ? json.getString("manifest_description") : null;
                this.date = !json.isNull("manifest_date") ? json.getString("manifest_date") : null;
                this.time = !json.isNull("manifest_time") ? json.getString("manifest_time") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-object entries are skipped, so the list may be shorter than data. Order's type 5 branch
     * reverses this list after parsing.
     */
    public static ArrayList<Track> parseList(JSONArray data) {
        ArrayList<Track> temp = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            try {
                Track track = new Track(data.getJSONObject(i), 0);
                temp.add(track);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }
}
