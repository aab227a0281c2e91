/*
 * Builds delivery order records from JSON: parseArray hands each array element to the constructor
 * with type 0, the only type for which fields are read. Required keys use throwing getters, and
 * optional ones fall back to null, 0 or 0.0. A parse failure is logged and swallowed, so callers
 * always get objects, possibly only partly filled.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryOrder {
    public String title;
    public int category;
    public int quantity;
    public long price;
    public String currency;
    public String imageUrl;
    public String originAddress;
    public String destinationAddress;
    public int distance;
    public String distanceText;
    public double originLat;
    public double originLng;
    public double destinationLat;
    public double destinationLng;


    /**
     * Any type other than 0 reads nothing and leaves every field at its Java default. A
     * JSONException from a missing required key stops reading at that key, so the fields after it
     * keep their defaults.
     */
    public DeliveryOrder(JSONObject object, int type) {
        try {
            if (type == 0) {
                title = object.getString("title");
                imageUrl = object.getString("image");
                currency = object.getString("currency");
                // Read with getLong, so a price outside the int range comes through intact.
                price = object.getLong("price");
                quantity = object.getInt("quantity");
                // isNull is true for an absent key as well as for a JSON null, so these optional
                // keys never throw.
                originAddress = !object.isNull("origin_address") ? object.getString("origin_address") : null;
                destinationAddress = !object.isNull("destination_address") ? object.getString("destination_address") : null;
                distanceText = !object.isNull("distance_text") ? object.getString("distance_text") : null;
                distance = !object.isNull("distance") ? object.getInt("distance") : 0;
                originLat = !object.isNull("origin_lat") ? object.getDouble("origin_lat") : 0.0;
                originLng = !object.isNull("origin_lng") ? object.getDouble("origin_lng") : 0.0;
                destinationLat = !object.isNull("destination_lat") ? object.getDouble("destination_lat") : 0.0;
                destinationLng = !object.isNull("destination_lng") ? object.getDouble("destination_lng") : 0.0;
                category = !object.isNull("category") ? object.getInt("category") : 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<DeliveryOrder> parseArray(JSONArray array) {
        ArrayList<DeliveryOrder> orders = new ArrayList<>();

        // An element that is not a JSON object throws and is skipped. A malformed object is still
        // added, because the constructor catches its own errors.
        for (int n = 0; n < array.length(); n++) {
            try {
                orders.add(new DeliveryOrder(array.getJSONObject(n), 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return orders;
    }
}
