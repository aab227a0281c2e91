/*
 * Parses image slide records from JSON. The constructor reads one of three key sets chosen by
 * type, and parseList uses type 2 for every array entry.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slide {
    public String image;
    public String componentUniqueId;
    public String uniqueId;
    public String viewUid;
    public String componentViewUid;

    /**
     * Leaves every field null for callers to fill.
     */
    public Slide() {

    }

    /**
     * Entries that are not objects are skipped with a printed trace. Each kept entry sets only
     * viewUid, image and componentViewUid, so uniqueId and componentUniqueId stay null.
     */
    public static ArrayList<Slide> parseList(JSONArray data) {
        ArrayList<Slide> temp = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            try {
                Slide slide = new Slide(data.getJSONObject(i), 2);
                temp.add(slide);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * Types 0 and 1 read the same four keys. Type 2 reads componentViewUid in place of the
     * unique-id pair, and any other type sets nothing. A failing read keeps the earlier fields and
     * leaves later ones null.
     */
    public Slide(JSONObject json, int type) {
        try {
            if (type == 0) {
                viewUid = !json.isNull("view_uid") ? json.getString("view_uid") : null;
                uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
                image = !json.isNull("image") ? json.getString("image") : null;
                componentUniqueId = !json.isNull("component_unique_id") ? json.getString("component_unique_id") : null;
            } else if (type == 1) {
                viewUid = !json.isNull("view_uid") ? json.getString("view_uid") : null;
                uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
                image = !json.isNull("image") ? json.getString("image") : null;
                componentUniqueId = !json.isNull("component_unique_id") ? json.getString("component_unique_id") : null;
            } else if (type == 2) {
                viewUid = !json.isNull("view_uid") ? json.getString("view_uid") : null;
                image = !json.isNull("image") ? json.getString("image") : null;
                componentViewUid = !json.isNull("component_view_uid") ? json.getString("component_view_uid") : null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
