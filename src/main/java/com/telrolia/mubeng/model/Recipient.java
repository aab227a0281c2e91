/*
 * Holds a delivery recipient's contact details and location, plus bank account fields, parsed from
 * JSON by type. Type 0 reads name, address, phone and the location ids and names; type 1 reads the
 * same keys plus bank account name and number.
 */
package com.telrolia.mubeng.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Recipient {
    public String fullName;
    public String address;
    public String phoneNumber;
    /**
     * The -1 defaults remain only when the constructor assigns nothing to the ids. That happens
     * for any type other than 0 or 1, or for a JSONException raised before the id reads. A parsed
     * id that is absent or null becomes 0, not -1. For example, type 2 gives provinceId -1, while
     * type 0 without a province key gives 0.
     */
    public int provinceId = -1;
    public int cityId = -1;
    public int districtId = -1;
    public String provinceName;
    public String cityName;
    public String districtName;

    /**
     * bankAccountName and bankAccountNumber are set only by type 1 and stay null for type 0.
     */
    public String bankAccountName;
    public String bankAccountNumber;

    /**
     * Errors are caught per branch, so a value that cannot be read as the expected type stops that
     * branch. Later fields then stay at their defaults: null for strings and -1 for ids not yet
     * reached.
     */
    public Recipient(JSONObject json, int type) {
        switch (type) {
            case 0:
                try {
                    this.fullName = !json.isNull("full_name") ? json.getString("full_name") : null;
                    this.address = !json.isNull("address") ? json.getString("address") : null;
                    this.phoneNumber = !json.isNull("phone_number") ? json.getString("phone_number") : null;
                    this.provinceId = !json.isNull("province") ? json.getInt("province") : 0;
                    this.cityId = !json.isNull("city") ? json.getInt("city") : 0;
                    this.districtId = !json.isNull("district") ? json.getInt("district") : 0;
                    this.provinceName = !json.isNull("province_name") ? json.getString("province_name") : null;
                    this.cityName = !json.isNull("city_name") ? json.getString("city_name") : null;
                    this.districtName = !json.isNull("district_name") ? json.getString("district_name") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                try {
                    this.fullName = !json.isNull("full_name") ? json.getString("full_name") : null;
                    this.address = !json.isNull("address") ? json.getString("address") : null;
                    this.phoneNumber = !json.isNull("phone_number") ? json.getString("phone_number") : null;
                    this.provinceId = !json.isNull("province") ? json.getInt("province") : 0;
                    this.cityId = !json.isNull("city") ? json.getInt("city") : 0;
                    this.districtId = !json.isNull("district") ? json.getInt("district") : 0;
                    this.provinceName = !json.isNull("province_name") ? json.getString("province_name") : null;
                    this.cityName = !json.isNull("city_name") ? json.getString("city_name") : null;
                    this.districtName = !json.isNull("district_name") ? json.getString("district_name") : null;
                    this.bankAccountName = !json.isNull("bank_account_name") ? json.getString("bank_account_name") : null;
                    this.bankAccountNumber = !json.isNull("bank_account_number") ? json.getString("bank_account_number") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }
}
