/*
 * Parses price tiers that pair a greater_than threshold with a price, both ints defaulting to 0.
 * Category 1 reads only those two; category 0 also reads the uid and view uid. parseList builds
 * category 1 tiers from an array.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceTier {

    // category 0
    public String uniqueId;
    public String viewUid;
    public int greaterThan;
    public int price;

    public PriceTier(JSONObject jsonObject, int category) {
        // Category 1 leaves uniqueId and viewUid null.
        if (category == 1) {
            try {
                this.greaterThan = !jsonObject.isNull("greater_than") ? jsonObject.getInt("greater_than") : 0;
                this.price = !jsonObject.isNull("price") ? jsonObject.getInt("price") : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (category == 0) {
            try {
                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.greaterThan = !jsonObject.isNull("greater_than") ? jsonObject.getInt("greater_than") : 0;
                this.price = !jsonObject.isNull("price") ? jsonObject.getInt("price") : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<PriceTier> parseList(JSONArray jsonArray) {
        ArrayList<PriceTier> itemList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Tiers keep array order; nothing here sorts them by greaterThan.
                itemList.add(new PriceTier(jsonArray.getJSONObject(i), 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

}
