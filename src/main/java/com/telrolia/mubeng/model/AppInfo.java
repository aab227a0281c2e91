/*
 * Builds app records from JSON objects whose key set depends on a category code passed to the
 * constructor. Categories 0, 5 and 6 read only the uid, name and icon; 1 reads store-listing data;
 * 2 reads descriptions; 3 reads a component layout; 4 reads contact and ordering settings; and 7
 * reads appearance, ads, splash, slider and driver settings. Nested components and slides are
 * handed to the Component and Slide parsers. parseList builds category 6 entries for each object
 * in an array. Fields outside the chosen category keep Java defaults, so callers should read only
 * the fields of the category they asked for.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

    // category 0
    public String viewUid;
    public String name;
    public String icon;

    // category 1
    public String uniqueId;
    public int isWeb;
    public String domainName;
    public String domainSuffix;
    public int playstoreFlag;
    public int generateFlag;
    public String demoWeb;
    public String codename;
    public String packageName;
    public int ackContent;
    public int ackUsExportLaws;
    public String featureGraphic;
    public String screenshot1;
    public String screenshot2;

    // category 2
    public int category;
    public String shortDescription;
    public String description;

    // category 3
    public int layout;
    public int header;
    public int navigation;
    public int template;
    public int template2;
    public int colorChangeFlag;
    /**
     * Set only for categories 3 and 7, through Component category 0 and category 5 parsing
     * respectively; null otherwise.
     */
    public ArrayList<Component> components;
    public int index;
    /**
     * empty and componentTotal are assigned only by category 3.
     */
    public boolean empty;
    public int componentTotal;

    // category 4
    public String web;
    public String email;
    public String phone;
    public int autoOrder;
    public int useQuantity;
    public int useExpedition;
    public int orderTypeId;

    // category 7
    public int colorCustom;
    public int colorCustomFlag;
    public boolean premium;
    public boolean purchasable;
    public int admobFlag;
    public String admobAppId;
    public String admobAdUnitId;
    public int splashFlag;
    public int splashColor;
    public String splashLogo;
    public int splashType;
    public int searchBox;
    public int numList;
    public int colorFont;
    /**
     * Filled only by category 7.
     */
    public ArrayList<Slide> sliders;
    public int sliderInterval;
    public int hideLogin;
    public String searchHint;
    public int colorIcon;
    public int hideMessage;
    public int driverFlag;
    public int driverStatus;
    public int driverType;

    /**
     * The category argument picks the key set. Any value outside 0 to 7 yields an object whose
     * only non-default field is index.
     */
    public AppInfo(JSONObject jsonObject, int category) {

        // Every instance starts with index -1, whatever the category; nothing later in the
        // constructor changes it.
        this.index = -1;

        // One try covers every branch, so the first JSONException stops parsing and leaves later
        // fields at defaults. For example, in category 1 a missing is_web keeps uniqueId, viewUid,
        // name and icon but leaves every field after them null or 0.
        try {

            if (category == 0) {

                // isNull is true both for a missing key and for an explicit JSON null, so optional
                // strings become Java null in either case instead of throwing.
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;

            } else if (category == 1) {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                // Unguarded getInt throws when the key is absent or not numeric, which aborts the
                // rest of this branch.
                this.isWeb = jsonObject.getInt("is_web");
                this.domainName = !jsonObject.isNull("domain_name") ? jsonObject.getString("domain_name") : null;
                this.domainSuffix = !jsonObject.isNull("domain_suffix") ? jsonObject.getString("domain_suffix") : null;
                this.playstoreFlag = jsonObject.getInt("playstore_flag");
                this.generateFlag = jsonObject.getInt("generate_flag");
                this.demoWeb = !jsonObject.isNull("demo_web") ? jsonObject.getString("demo_web") : null;
                this.codename = !jsonObject.isNull("codename") ? jsonObject.getString("codename") : null;
                this.packageName = !jsonObject.isNull("package_name") ? jsonObject.getString("package_name") : null;
                this.ackContent = jsonObject.getInt("ack_content");
                this.ackUsExportLaws = jsonObject.getInt("ack_us_export_laws");
                this.featureGraphic = !jsonObject.isNull("feature_graphic") ? jsonObject.getString("feature_graphic") : null;
                this.screenshot1 = !jsonObject.isNull("screenshot_1") ? jsonObject.getString("screenshot_1") : null;
                this.screenshot2 = !jsonObject.isNull("screenshot_2") ? jsonObject.getString("screenshot_2") : null;

            } else if (category == 2) {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.codename = !jsonObject.isNull("codename") ? jsonObject.getString("codename") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                // this.category is the JSON value. It is distinct from the constructor parameter
                // of the same name, which has already chosen this branch.
                this.category = jsonObject.getInt("category");
                this.shortDescription = !jsonObject.isNull("short_description") ? jsonObject.getString("short_description") : null;
                this.description = !jsonObject.isNull("description") ? jsonObject.getString("description") : null;

            } else if (category == 3) {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                this.layout = jsonObject.getInt("layout");
                this.header = jsonObject.getInt("header");
                this.navigation = jsonObject.getInt("navigation");
                this.template = jsonObject.getInt("template");
                this.template2 = jsonObject.getInt("template");
                this.colorChangeFlag = jsonObject.getInt("color_change_flag");
                // getJSONArray throws if components is missing, so empty and componentTotal are
                // then never assigned.
                this.components = Component.parseList(jsonObject.getJSONArray("components"));

                // empty is true when the parsed list has no entries. componentTotal is assigned
                // only in that case, where it is 0.
                if (this.components.size() == 0) { this.empty = true; this.componentTotal = 0; } else { this.empty = false; }

            } else if (category == 4) {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.web = !jsonObject.isNull("web") ? jsonObject.getString("web") : null;
                this.email = !jsonObject.isNull("email") ? jsonObject.getString("email") : null;
                this.phone = !jsonObject.isNull("phone") ? jsonObject.getString("phone") : null;
                // Category 4 shares the acknowledgement and image keys with category 1 but not its
                // domain fields; its four ordering ints are required.
                this.ackContent = jsonObject.getInt("ack_content");
                this.ackUsExportLaws = jsonObject.getInt("ack_us_export_laws");
                this.featureGraphic = !jsonObject.isNull("feature_graphic") ? jsonObject.getString("feature_graphic") : null;
                this.screenshot1 = !jsonObject.isNull("screenshot_1") ? jsonObject.getString("screenshot_1") : null;
                this.screenshot2 = !jsonObject.isNull("screenshot_2") ? jsonObject.getString("screenshot_2") : null;
                this.autoOrder = jsonObject.getInt("auto_order");
                this.useQuantity = jsonObject.getInt("use_quantity");
                this.useExpedition = jsonObject.getInt("use_expedition");
                this.orderTypeId = jsonObject.getInt("order_type_id");

            } else if (category == 5) {

                // Categories 5 and 6 read the same three keys as category 0.
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;

            } else if (category == 6) {

                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;

            } else if (category == 7) {

                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                // layout, header and navigation are required even though most keys after them are
                // optional. If one is missing, all appearance, ad and driver fields stay at
                // defaults.
                this.layout = jsonObject.getInt("layout");
                this.header = jsonObject.getInt("header");
                this.navigation = jsonObject.getInt("navigation");
                // Most category 7 keys are guarded, falling back to 0 for absent ints and null for
                // absent strings, so payloads lacking them still parse.
                this.colorCustom = !jsonObject.isNull("color_custom") ? jsonObject.getInt("color_custom"): 0;
                this.colorCustomFlag = !jsonObject.isNull("color_custom_flag") ? jsonObject.getInt("color_custom_flag") : 0;
                // Unlike category 3, components here go through parseListLayout, which builds each
                // Component with category 5. The components array is still required.
                this.components = Component.parseListLayout(jsonObject.getJSONArray("components"));
                // premium is true only when premium_flag is exactly 1; 0, 2 or a missing key all
                // give false.
                this.premium = !jsonObject.isNull("premium_flag") && jsonObject.getInt("premium_flag") == 1;
                // Short-circuiting skips getBoolean when purchasable is missing or null, giving
                // false.
                this.purchasable = !jsonObject.isNull("purchasable") && jsonObject.getBoolean("purchasable");
                this.admobFlag = !jsonObject.isNull("admob_flag") ? jsonObject.getInt("admob_flag") : 0;
                this.admobAppId = !jsonObject.isNull("admob_app_id") ? jsonObject.getString("admob_app_id") : null;
                this.admobAdUnitId = !jsonObject.isNull("admob_ad_unit_id") ? jsonObject.getString("admob_ad_unit_id") : null;
                this.splashFlag = !jsonObject.isNull("splash_flag") ? jsonObject.getInt("splash_flag") : 0;
                this.splashColor = !jsonObject.isNull("splash_color") ? jsonObject.getInt("splash_color") : 0;
                this.splashLogo = !jsonObject.isNull("splash_logo") ? jsonObject.getString("splash_logo") : null;
                this.splashType = !jsonObject.isNull("splash_type") ? jsonObject.getInt("splash_type") : 0;
                this.searchBox = !jsonObject.isNull("search_box") ? jsonObject.getInt("search_box") : 0;
                this.numList = !jsonObject.isNull("num_list") ? jsonObject.getInt("num_list") : 0;
                // colorFont falls back to -1 rather than 0, so an absent key stays distinguishable
                // from a stored 0.
                this.colorFont = !jsonObject.isNull("color_font") ? jsonObject.getInt("color_font") : -1;
                // The slider array is required; if it is absent, sliderInterval and every field
                // after it keep Java defaults.
                this.sliders = Slide.parseList(jsonObject.getJSONArray("slider"));
                // sliderInterval falls back to 5 when absent.
                this.sliderInterval = !jsonObject.isNull("slider_interval") ? jsonObject.getInt("slider_interval") : 5;
                this.hideLogin = !jsonObject.isNull("hide_login") ? jsonObject.getInt("hide_login") : 0;
                this.searchHint = !jsonObject.isNull("search_hint") ? jsonObject.getString("search_hint") : null;
                this.colorIcon = !jsonObject.isNull("color_icon") ? jsonObject.getInt("color_icon") : 0;
                this.hideMessage = !jsonObject.isNull("hide_message") ? jsonObject.getInt("hide_message") : 0;
                this.driverFlag = !jsonObject.isNull("driver_flag") ? jsonObject.getInt("driver_flag") : 0;
                this.driverStatus = !jsonObject.isNull("driver_status") ? jsonObject.getInt("driver_status") : 0;
                this.driverType = !jsonObject.isNull("driver_type") ? jsonObject.getInt("driver_type") : 0;

            }

        } catch (JSONException e) {
            // The exception is only printed, and the constructor still returns, so callers get an
            // instance even from malformed JSON.
            e.printStackTrace();
        }
    }

    /**
     * Each entry is built with category 6, so only viewUid, name and icon are filled. An empty
     * array gives an empty list.
     */
    public static ArrayList<AppInfo> parseList(JSONArray jsonArray) {
        ArrayList<AppInfo> itemList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // getJSONObject throws when element i is not an object; that element is skipped,
                // so the result can be shorter than the array.
                itemList.add(new AppInfo(jsonArray.getJSONObject(i), 6));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

}
