/*
 * Parses option records holding a uid, view uid, description, string value and int type from JSON.
 * Categories 0 and 1 read the same keys. Any other category, like the no-argument constructor,
 * leaves every field null or 0. parseList turns each object of an array into a category 0 Option.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Option {

    // category 0
    public String uniqueId;
    public String viewUid;
    public String description;
    public String value;
    public int type;

    /**
     * Leaves every field null or 0 for callers to fill in.
     */
    public Option() {
    }

    public Option(JSONObject jsonObject, int category) {

        if (category == 0) {

            try {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.description = !jsonObject.isNull("description") ? jsonObject.getString("description") : null;
                this.value = !jsonObject.isNull("value") ? jsonObject.getString("value") : null;
                // type defaults to 0 when absent. Every key is guarded, so only a non-numeric
                // value can throw here, leaving type at 0.
                this.type = !jsonObject.isNull("type") ? jsonObject.getInt("type") : 0;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (category == 1) {

            try {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.description = !jsonObject.isNull("description") ? jsonObject.getString("description") : null;
                this.value = !jsonObject.isNull("value") ? jsonObject.getString("value") : null;
                this.type = !jsonObject.isNull("type") ? jsonObject.getInt("type") : 0;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static ArrayList<Option> parseList(JSONArray jsonArray) {
        ArrayList<Option> itemList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Non-object elements are skipped, so the list can be shorter than the array.
                itemList.add(new Option(jsonArray.getJSONObject(i), 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

}
