/*
 * Parses transaction entries with a date, note, int category, long amount and currency from JSON.
 * Only category 1 reads anything, and parseList uses it for each array element.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {

    // category 1
    public String creationDate;
    public String note;
    public int category;
    public long amount;
    public String currency;

    public Transaction(JSONObject jsonObject, int category) {
        try {
            // Any other category leaves all fields null or 0.
            if (category == 1) {
                this.creationDate = !jsonObject.isNull("creation_date") ? jsonObject.getString("creation_date") : null;
                this.note = !jsonObject.isNull("note") ? jsonObject.getString("note") : null;
                this.category = !jsonObject.isNull("category") ? jsonObject.getInt("category") : 0;
                // amount is read as a long and defaults to 0 when absent.
                this.amount = !jsonObject.isNull("amount") ? jsonObject.getLong("amount") : 0;
                this.currency = !jsonObject.isNull("currency") ? jsonObject.getString("currency") : null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Transaction> parseList(JSONArray jsonArray) {
        ArrayList<Transaction> itemList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Non-object elements are skipped, so the list can be shorter than the array.
                itemList.add(new Transaction(jsonArray.getJSONObject(i), 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

}
