/*
 * Parses user profile JSON into one of four shapes chosen by category. Category 0 is the public
 * profile with its apps and balance; 1 holds account settings with email, phone and subscription
 * flags; 2 holds driver state with an optional current order; 5 is a compact driver card. Apps are
 * handed to AppInfo.parseList, and the order to Order with category 10. One try covers all
 * branches, so an exception stops at the failing key and leaves later fields at defaults.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    // category 0
    public String photo;
    public String username;
    public String name;
    public String bio;
    /**
     * Filled only in category 0, with AppInfo entries that hold viewUid, name and icon.
     */
    public ArrayList<AppInfo> apps;
    public int balanceFlag;
    /**
     * Read with getLong and 0 when absent.
     */
    public long balanceTotal;
    public String appName;
    public String currency;
    public int verifiedEmail;
    public int needVerifiedEmail;

    // category 1
    public String email;
    public String phone;
    public int changeUsername;
    public int subscribe;

    // category 2
    public int driverStatus;
    public String driverLicensePlate;
    public String driverModel;
    public int driverType;
    public int driverOrder;
    public Order order;

    // category 5
    public String viewUid;

    public UserProfile(JSONObject jsonObject, int category) {

        try {

            if (category == 0) {

                this.photo = !jsonObject.isNull("photo") ? jsonObject.getString("photo") : null;
                this.username = !jsonObject.isNull("username") ? jsonObject.getString("username") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.bio = !jsonObject.isNull("bio") ? jsonObject.getString("bio") : null;
                // apps is the one unguarded key in category 0. If it is missing, the balance, app
                // name, currency and verification fields stay 0 or null.
                this.apps = AppInfo.parseList(jsonObject.getJSONArray("apps"));
                this.balanceFlag = !jsonObject.isNull("balance_flag") ? jsonObject.getInt("balance_flag") : 0;
                this.balanceTotal = !jsonObject.isNull("balance_total") ? jsonObject.getLong("balance_total") : 0;
                this.appName = !jsonObject.isNull("app_name") ? jsonObject.getString("app_name") : null;
                this.currency = !jsonObject.isNull("currency") ? jsonObject.getString("currency") : null;
                this.verifiedEmail = !jsonObject.isNull("verified_email") ? jsonObject.getInt("verified_email") : 0;
                this.needVerifiedEmail = !jsonObject.isNull("need_verified_email") ? jsonObject.getInt("need_verified_email") : 0;

            } else if (category == 1) {

                this.photo = !jsonObject.isNull("photo") ? jsonObject.getString("photo") : null;
                this.username = !jsonObject.isNull("username") ? jsonObject.getString("username") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.bio = !jsonObject.isNull("bio") ? jsonObject.getString("bio") : null;
                this.email = !jsonObject.isNull("email") ? jsonObject.getString("email") : null;
                this.phone = !jsonObject.isNull("phone") ? jsonObject.getString("phone") : null;
                this.changeUsername = !jsonObject.isNull("change_username") ? jsonObject.getInt("change_username") : 0;
                this.subscribe = !jsonObject.isNull("subscribe") ? jsonObject.getInt("subscribe") : 0;

            } else if (category == 2) {

                this.driverStatus = !jsonObject.isNull("driver_status") ? jsonObject.getInt("driver_status") : 0;
                this.driverLicensePlate = !jsonObject.isNull("driver_license_plate") ? jsonObject.getString("driver_license_plate") : null;
                this.driverModel = !jsonObject.isNull("driver_model") ? jsonObject.getString("driver_model") : null;
                this.driverType = !jsonObject.isNull("driver_type") ? jsonObject.getInt("driver_type") : 0;
                this.driverOrder = !jsonObject.isNull("driver_order") ? jsonObject.getInt("driver_order") : 0;
                // order is built only when the key exists and is not null; otherwise it is set to
                // null explicitly.
                if (!jsonObject.isNull("order")) { this.order = new Order(jsonObject.getJSONObject("order"), 10); } else { this.order = null; }

            } else if (category == 5) {

                // Category 5 reuses name, photo, phone and the driver vehicle fields, but not
                // driverStatus or driverOrder.
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.photo = !jsonObject.isNull("photo") ? jsonObject.getString("photo") : null;
                this.phone = !jsonObject.isNull("phone") ? jsonObject.getString("phone") : null;
                this.driverLicensePlate = !jsonObject.isNull("driver_license_plate") ? jsonObject.getString("driver_license_plate") : null;
                this.driverModel = !jsonObject.isNull("driver_model") ? jsonObject.getString("driver_model") : null;
                this.driverType = !jsonObject.isNull("driver_type") ? jsonObject.getInt("driver_type") : 0;

            }

        } catch (JSONException e) {
            // Failures are only printed; the partly filled profile is still returned.
            e.printStackTrace();
        }
    }

}
