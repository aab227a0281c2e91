/*
 * Holds one shopping-cart group parsed from server JSON: recipient and location, listing items,
 * and supplier or checkout fields. The JSON constructor picks a key set by its type argument. Type
 * 0 reads recipient, location, items, currency and the expedition and dropship flags. Type 1 reads
 * supplier name, icon, location and supplier items. Any other value leaves every field at its
 * default. parseList builds each entry with type 1, and updateFromJson later rewrites only the
 * recipient and location fields of an existing cart. Each guarded read maps an absent or JSON null
 * key to null for strings and 0 for numbers.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cart {

    /**
     * Filled only by the JSON constructor, through a different Listing parser for type 0 and type
     * 1; stays null after the no-argument constructor or an unknown type.
     */
    public ArrayList<Listing> items;
    public int useExpedition;
    public int useDropship;
    public String currency;
    public int totalCost;
    public String supplierName;
    public String provinceName;
    public String cityName;
    public String districtName;

    public String supplierIcon;
    public int provinceId;
    public int cityId;
    public int districtId;
    public String supplierViewUid;
    public int originDistrictId;
    public int weight;
    public int paymentTypeId;
    public long totalPrice;

    public String paymentTypeTitle;
    public String originDistrictName;
    public String fullName;
    public String phoneNumber;
    public String address;
    public String courierName;
    public String serviceCode;

    public ShippingService shippingService;

    /**
     * Leaves every field null or 0 so callers can assign them directly.
     */
    public Cart() {

    }

    /**
     * A JSONException from any read ends the chosen branch early. Fields assigned before the
     * failing key keep their values and the rest stay null or 0, so the object is still built and
     * returned to the caller.
     */
    public Cart(JSONObject json, int type) {
        switch (type) {
            case 0:
                try {
                	this.fullName = !json.isNull("full_name") ? json.getString("full_name") : null;
                    this.address = !json.isNull("address") ? json.getString("address") : null;
                    this.phoneNumber = !json.isNull("phone_number") ? json.getString("phone_number") : null;
                    this.provinceName = !json.isNull("province_name") ? json.getString("province_name") : null;
                    this.cityName = !json.isNull("city_name") ? json.getString("city_name") : null;
                    this.districtName = !json.isNull("district_name") ? json.getString("district_name") : null;
                    this.provinceId = !json.isNull("province") ? json.getInt("province") : 0;
                    this.cityId = !json.isNull("city") ? json.getInt("city") : 0;
                    this.districtId = !json.isNull("district") ? json.getInt("district") : 0;
                
                	// getJSONArray is not guarded by isNull and throws when items is absent or not
                	// an array. The catch then skips currency, both flags and supplierViewUid,
                	// which stay null or 0.
                	this.items = Listing.parseArray7(json.getJSONArray("items"));
                    this.currency = !json.isNull("currency") ? json.getString("currency") : null;

                    this.useExpedition = !json.isNull("use_expedition") ? json.getInt("use_expedition") : 0;
                    this.useDropship = !json.isNull("use_dropship") ? json.getInt("use_dropship") : 0;

                    this.supplierViewUid = !json.isNull("supplier_view_uid") ? json.getString("supplier_view_uid") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                try {
                    this.supplierName = !json.isNull("supplier_name") ? json.getString("supplier_name") : null;
                    this.provinceName = !json.isNull("province_name") ? json.getString("province_name") : null;
                    this.cityName = !json.isNull("city_name") ? json.getString("city_name") : null;
                    this.districtName = !json.isNull("district_name") ? json.getString("district_name") : null;
                    this.provinceId = !json.isNull("province") ? json.getInt("province") : 0;
                    this.cityId = !json.isNull("city") ? json.getInt("city") : 0;
                    this.districtId = !json.isNull("district") ? json.getInt("district") : 0;
                    this.supplierIcon = !json.isNull("supplier_icon") ? json.getString("supplier_icon") : null;
                    this.supplierViewUid = !json.isNull("supplier_view_uid") ? json.getString("supplier_view_uid") : null;

                    // This is the last read of the branch, so a missing items array leaves only
                    // items null while the supplier and location fields above are already set.
                    this.items = Listing.parseSupplierItems(json.getJSONArray("items"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * An entry that is not a JSON object is skipped with a printed trace, so the result can be
     * shorter than data. For example, three entries with the middle one a string give a list of
     * two carts.
     */
    public static ArrayList<Cart> parseList(JSONArray data) {
        ArrayList<Cart> temp = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            try {
                Cart cart = new Cart(data.getJSONObject(i), 1);
                temp.add(cart);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * Overwrites rather than merges: a key that is absent or null in json resets its field to null
     * or 0. For example, a cart with cityId 12 updated from an object without city ends with
     * cityId 0. Items, supplier and checkout fields are left untouched.
     */
    public void updateFromJson(JSONObject json) {
        try {
            this.fullName = !json.isNull("full_name") ? json.getString("full_name") : null;
            this.address = !json.isNull("address") ? json.getString("address") : null;
            this.phoneNumber = !json.isNull("phone_number") ? json.getString("phone_number") : null;
            this.provinceName = !json.isNull("province_name") ? json.getString("province_name") : null;
            this.cityName = !json.isNull("city_name") ? json.getString("city_name") : null;
            this.districtName = !json.isNull("district_name") ? json.getString("district_name") : null;
            this.provinceId = !json.isNull("province") ? json.getInt("province") : 0;
            this.cityId = !json.isNull("city") ? json.getInt("city") : 0;
            this.districtId = !json.isNull("district") ? json.getInt("district") : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
