/*
 * Maps listing JSON from several response shapes onto one mutable Listing object. The
 * constructor's type argument, 0 through 13, picks which keys are read, and each static parse or
 * append helper fixes one type and feeds every array element through it. Fixed key tables drive
 * the image and working-day loops, and the two private finders turn category and sub-category
 * codes into positions in AppHelper.CategoryGroup. A JSONException is caught inside the
 * constructor, so a listing missing a required key is still returned, with every field after the
 * failing key left at its initializer or Java default.
 */
package com.telrolia.mubeng.model;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telrolia.mubeng.helper.AppHelper;

public class Listing {
    public String viewUid;
    public String title;
    public String content;
    /**
     * -1 marks an unset category only on a Listing built with the no-arg constructor. The JSON
     * paths that read category_id store 0 when the key is null, and otherwise an index into
     * AppHelper.CategoryGroup.values() rather than the server code.
     */
    public int categoryId = -1;
    public int subCategoryId = -1;
    public String uniqueId;
    public long price;
    public String currency;
    public boolean purchasable;
    public int quantity;
    public int weight;
    /**
     * These start at -1, but parse types 2 and 6 overwrite them with 0 when the key is null or
     * absent, so a parsed listing uses 0 for a missing location.
     */
    public int provinceId = -1;
    public int cityId = -1;
    public int districtId = -1;
    public String provinceName;
    public String cityName;
    public String districtName;
    public int useQuantity = 0;
    public int useExpedition = 0;
    /**
     * Holds the JSON type value, not the constructor's type argument; only parse types 2, 6, 7,
     * 11, 12 and 13 set it.
     */
    public int type;
    public String expedition;
    /**
     * Five slots that pair with IMAGE_KEYS. The image loops index IMAGE_KEYS by images.length, so
     * the two lengths must stay equal. Every parse type except 2 and 6 fills only slot 0.
     */
    public String[] images = new String[5];
    public Uri[] imageUris = new Uri[5];
    public String appName;
    public String appIcon;
    public int sold;
    public int seen;
    public int numLike;
    public boolean flagLike;
    public int reviewRating;
    public int reviewCount;
    public int sellerRating;
    public int sellerDiscussionRate;
    public int sellerMessageRate;
    public String appViewUid;
    public int discussionCount;
    public boolean workingHour;
    public boolean byAppointment;
    public String share;
    /**
     * One entry per day, paired by index with the five DAY_* key tables of seven entries each; the
     * entries stay null unless parse type 2 or 6 ran.
     */
    public WorkingHour[] workingDays = new WorkingHour[7];
    /**
     * Filled only by parse type 6, with the non-null images in key order and no gaps, unlike
     * images, which keeps its null slots.
     */
    public ArrayList<String> imageList;
    public long minPrice;
    public String userName;
    public String userPhone;
    public boolean setOriginFlag;
    public double originLat;
    public double originLng;
    public String originAddress;
    public boolean setDestinationFlag;
    public double destinationLat;
    public double destinationLng;
    public String destinationAddress;
    /**
     * Set only by parse type 6, from its required reviews array.
     */
    public ArrayList<Review> reviews;
    public boolean premiumFlag;
    public int hideInfoLike;
    public int hideInfo;
    public int hideInfoSeller;
    public int hideInfoProduct;
    public int hideInfoRating;
    public int hideInfoMessage;
    public int hideInfoMenu;
    public int driverFlag;
    public int courierType;
    public boolean priceCustom;
    public int maxDistance;
    /**
     * Stays null unless parse type 6 reads a JSON type of 3 and a non-null list_courrier_price.
     */
    public ArrayList<PriceTier> courierPrices;
    public String cartUniqueId;
    public int qty;
    public int maxQty;
    /**
     * Set by parse type 11: true when checked is absent or null, and otherwise only when it equals
     * 1.
     */
    public boolean checked;

    /**
     * TYPE_CAR and TYPE_ONE_ALT share the value 1, and TYPE_UNSET and TYPE_NONE share 0, so
     * comparisons cannot tell those pairs apart.
     */
    public static int TYPE_UNSET = 0;
    public static int TYPE_CAR = 1;
    public static int TYPE_ONE_ALT = 1;
    public static int TYPE_MINI_TRUCK = 2;
    public static int TYPE_TRUCK = 3;
    public static int TYPE_MINI_BUS = 4;
    public static int TYPE_BUS = 5;
    public static int TYPE_TRICYCLE = 6;
    public static int TYPE_SERVICE = 7;
    public static int TYPE_OTHER = 8;
    public static int TYPE_NONE = 0;

    /**
     * Index n names the JSON key whose value goes into images[n].
     */
    private static final String[] IMAGE_KEYS = {
            "image",
            "image2",
            "image3",
            "image4",
            "image5",
    };

    /**
     * Entry n of this table and of the four hour and minute tables below all describe
     * workingDays[n], so all five must keep seven entries in the same day order.
     */
    private static final String[] DAY_KEYS = {
            "day_1",
            "day_2",
            "day_3",
            "day_4",
            "day_5",
            "day_6",
            "day_7"
    };

    private static final String[] DAY_START_HOUR_KEYS = {
      "day1_start_hour",
      "day2_start_hour",
      "day3_start_hour",
      "day4_start_hour",
      "day5_start_hour",
      "day6_start_hour",
      "day7_start_hour",
    };

    private static final String[] DAY_START_MINUTE_KEYS = {
      "day1_start_minute",
      "day2_start_minute",
      "day3_start_minute",
      "day4_start_minute",
      "day5_start_minute",
      "day6_start_minute",
      "day7_start_minute",
    };

    private static final String[] DAY_END_HOUR_KEYS = {
            "day1_end_hour",
            "day2_end_hour",
            "day3_end_hour",
            "day4_end_hour",
            "day5_end_hour",
            "day6_end_hour",
            "day7_end_hour",
    };

    private static final String[] DAY_END_MINUTE_KEYS = {
            "day1_end_minute",
            "day2_end_minute",
            "day3_end_minute",
            "day4_end_minute",
            "day5_end_minute",
            "day6_end_minute",
            "day7_end_minute",
    };

    // The type argument selects which set of JSON fields is read
    public Listing(JSONObject object, int type) {
        // Parse types 0, 3, 4, 5, 8 and 10 read the same five keys, 1 and 9 match each other, and
        // so do 12 and 13. Types 7 and 11 differ only in use_quantity versus checked. A type
        // outside 0 to 13 reads nothing.
        try {
            if (type == 0) {
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                // price falls back to 0 when null or absent, while view_uid, title, image and
                // currency throw when missing, which ends parsing at that key.
                price = !object.isNull("price") ? object.getLong("price") : 0l;
            } else if (type == 1) {
                uniqueId = object.getString("unique_id");
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
                currency = object.getString("currency");
                // Only exactly 1 counts as purchasable; 0, 2 or any other integer gives false.
                purchasable = object.getInt("purchasable") == 1;
            } else if (type == 2) {
                title = object.getString("title");
                content = object.getString("content");
                // Stores the position of the group whose code matches. For example, if the group
                // at position 2 has code 5, category_id 5 gives 2. An unknown code gives -1 and a
                // null key gives 0.
                categoryId = !object.isNull("category_id") ? findTypeIndex(object.getInt("category_id")) : 0;
                // Searches inside the group just found, so this line must follow the category
                // line. With categoryId -1 the result is -1, and with a null category_id the
                // search runs in group 0.
                subCategoryId = !object.isNull("sub_category_id") ? findSubCategoryIndex(categoryId, object.getInt("sub_category_id")) : 0;
                purchasable = object.getInt("purchasable") == 1;
                price = !object.isNull("price") ? object.getLong("price") : 0l;
                quantity = !object.isNull("quantity") ? object.getInt("quantity") : 0;
                weight = !object.isNull("weight") ? object.getInt("weight") : 0;
                provinceId = !object.isNull("province") ? object.getInt("province") : 0;
                cityId = !object.isNull("city") ? object.getInt("city") : 0;
                districtId = !object.isNull("district") ? object.getInt("district") : 0;
                provinceName = !object.isNull("province_name") ? object.getString("province_name") : null;
                cityName = !object.isNull("city_name") ? object.getString("city_name") : null;
                districtName = !object.isNull("district_name") ? object.getString("district_name") : null;
                useQuantity = !object.isNull("use_quantity") ? object.getInt("use_quantity") : 0;
                this.type = object.getInt("type");
                // Every image key is required on this path, so a null or absent image2 throws and
                // skips the working-hour fields that follow.
                for (int n = 0; n < images.length; n++) {
                    images[n] = object.getString(IMAGE_KEYS[n]);
                }

                workingHour = object.getInt("working_hour") == 1;
                byAppointment = object.getInt("by_appointment") == 1;
                // Each day needs all five of its keys. Unlike parse type 6, this loop does not set
                // dayIndex.
                for (int n = 0; n < workingDays.length; n++) {
                    workingDays[n] = new WorkingHour();
                    workingDays[n].enabled = object.getInt(DAY_KEYS[n]) == 1;
                    workingDays[n].startHour = object.getInt(DAY_START_HOUR_KEYS[n]);
                    workingDays[n].startMinute = object.getInt(DAY_START_MINUTE_KEYS[n]);
                    workingDays[n].endHour = object.getInt(DAY_END_HOUR_KEYS[n]);
                    workingDays[n].endMinute = object.getInt(DAY_END_MINUTE_KEYS[n]);
                }
            } else if (type == 3) {
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
            } else if (type == 4) {
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
            } else if (type == 5) {
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
            } else if (type == 6) {
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                content = object.getString("content");
                currency = object.getString("currency");
                categoryId = !object.isNull("category_id") ? findTypeIndex(object.getInt("category_id")) : 0;
                subCategoryId = !object.isNull("sub_category_id") ? findSubCategoryIndex(categoryId, object.getInt("sub_category_id")) : 0;
                purchasable = object.getInt("purchasable") == 1;
                price = !object.isNull("price") ? object.getLong("price") : 0l;
                quantity = !object.isNull("quantity") ? object.getInt("quantity") : 0;
                weight = !object.isNull("weight") ? object.getInt("weight") : 0;
                provinceId = !object.isNull("province") ? object.getInt("province") : 0;
                cityId = !object.isNull("city") ? object.getInt("city") : 0;
                districtId = !object.isNull("district") ? object.getInt("district") : 0;
                provinceName = !object.isNull("province_name") ? object.getString("province_name") : null;
                cityName = !object.isNull("city_name") ? object.getString("city_name") : null;
                districtName = !object.isNull("district_name") ? object.getString("district_name") : null;
                useQuantity = !object.isNull("use_quantity") ? object.getInt("use_quantity") : 0;
                useExpedition = !object.isNull("use_expedition") ? object.getInt("use_expedition") : 0;
                this.type = object.getInt("type");
                expedition = !object.isNull("expedition") ? object.getString("expedition") : null;
                appName = !object.isNull("app_name") ? object.getString("app_name") : null;
                appIcon = !object.isNull("app_icon") ? object.getString("app_icon") : null;
                sold = !object.isNull("sold") ? object.getInt("sold") : 0;
                seen = !object.isNull("seen") ? object.getInt("seen") : 0;
                numLike = !object.isNull("num_like") ? object.getInt("num_like") : 0;
                // flag_like has no null check, so an absent key throws here. Any value above 0
                // counts as liked, not only 1.
                flagLike = object.getInt("flag_like") > 0;
                reviewRating = !object.isNull("review_rating") ? object.getInt("review_rating") : 0;
                reviewCount = !object.isNull("review_count") ? object.getInt("review_count") : 0;
                sellerRating = !object.isNull("seller_rating") ? object.getInt("seller_rating") : 0;
                sellerDiscussionRate = !object.isNull("seller_discussion_rate") ? object.getInt("seller_discussion_rate") : 0;
                sellerMessageRate= !object.isNull("seller_message_rate") ? object.getInt("seller_message_rate") : 0;
                appViewUid = !object.isNull("app_view_uid") ? object.getString("app_view_uid") : null;
                discussionCount = !object.isNull("discussion_count") ? object.getInt("discussion_count") : 0;
                purchasable = object.getInt("purchasable") == 1;
                share = !object.isNull("share") ? object.getString("share") : null;

                imageList = new ArrayList<>();
                // Each key is checked twice: once for the gap-free imageList and once for the
                // fixed images slot.
                for (int n = 0; n < images.length; n++) {
                    if (!object.isNull(IMAGE_KEYS[n])) {
                        imageList.add(object.getString(IMAGE_KEYS[n]));
                    }
                    // An absent or null key leaves its slot null.
                    images[n] = !object.isNull(IMAGE_KEYS[n]) ? object.getString(IMAGE_KEYS[n]) : null;
                }

                workingHour = object.getInt("working_hour") == 1;
                byAppointment = object.getInt("by_appointment") == 1;
                for (int n = 0; n < workingDays.length; n++) {
                    workingDays[n] = new WorkingHour();
                    // dayIndex records the position n, 0 to 6, in the day key tables.
                    workingDays[n].dayIndex = n;
                    workingDays[n].enabled = object.getInt(DAY_KEYS[n]) == 1;
                    workingDays[n].startHour = object.getInt(DAY_START_HOUR_KEYS[n]);
                    workingDays[n].startMinute = object.getInt(DAY_START_MINUTE_KEYS[n]);
                    workingDays[n].endHour = object.getInt(DAY_END_HOUR_KEYS[n]);
                    workingDays[n].endMinute = object.getInt(DAY_END_MINUTE_KEYS[n]);
                }

                minPrice = !object.isNull("min_price") ? object.getLong("min_price") : 0l;
                userName = !object.isNull("user_name") ? object.getString("user_name") : null;
                userPhone = !object.isNull("user_phone") ? object.getString("user_phone") : null;
                // set_origin_flag and set_destination_flag are required integers, while the
                // coordinates and addresses beside them default to 0.0 or null.
                setOriginFlag = object.getInt("set_origin_flag") == 1;
                originLat = !object.isNull("origin_lat") ? object.getDouble("origin_lat") : 0.0;
                originLng = !object.isNull("origin_lng") ? object.getDouble("origin_lng") : 0.0;
                originAddress = !object.isNull("origin_address") ? object.getString("origin_address") : null;
                setDestinationFlag = object.getInt("set_destination_flag") == 1;
                destinationLat = !object.isNull("destination_lat") ? object.getDouble("destination_lat") : 0.0;
                destinationLng = !object.isNull("destination_lng") ? object.getDouble("destination_lng") : 0.0;
                destinationAddress = !object.isNull("destination_address") ? object.getString("destination_address") : null;
                // reviews must be present as an array. A null or absent value throws and leaves
                // the premium, hide, driver and courier fields below at their defaults.
                reviews = Review.parseArray(object.getJSONArray("reviews"));
                // The short-circuit makes a null or absent premium_flag read as false instead of
                // throwing.
                premiumFlag = !object.isNull("premium_flag") && object.getInt("premium_flag") == 1;
                hideInfoLike = !object.isNull("hide_info_like") ? object.getInt("hide_info_like") : 0;
                hideInfo = !object.isNull("hide_info") ? object.getInt("hide_info") : 0;
                hideInfoSeller = !object.isNull("hide_info_seller") ? object.getInt("hide_info_seller") : 0;
                hideInfoProduct = !object.isNull("hide_info_product") ? object.getInt("hide_info_product") : 0;
                hideInfoRating = !object.isNull("hide_info_rating") ? object.getInt("hide_info_rating") : 0;
                hideInfoMessage = !object.isNull("hide_info_message") ? object.getInt("hide_info_message") : 0;
                hideInfoMenu = !object.isNull("hide_info_menu") ? object.getInt("hide_info_menu") : 0;
                driverFlag = !object.isNull("driver_flag") ? object.getInt("driver_flag") : 0;
                courierType = !object.isNull("courrier_type") ? object.getInt("courrier_type") : 0;
                priceCustom = object.getInt("price_custom") == 1;
                // A null or absent max_distance gives 10000 rather than 0.
                maxDistance = !object.isNull("max_distance") ? object.getInt("max_distance") : 10000;
                // Tests the type value read from JSON above, not the constructor's type argument,
                // which is 6 on this path.
                if (this.type == 3) {
                    if (!object.isNull("list_courrier_price")) {
                        courierPrices = PriceTier.parseList(object.getJSONArray("list_courrier_price"));
                    }
                }
            } else if (type == 7) {
                // type is optional here and defaults to 0; cart_unique_id, title, image and
                // currency are required.
                this.type = !object.isNull("type") ? object.getInt("type") : 0;
                cartUniqueId = object.getString("cart_unique_id");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
                qty = !object.isNull("qty") ? object.getInt("qty") : 0;
                maxQty = !object.isNull("max_qty") ? object.getInt("max_qty") : 0;
                weight = !object.isNull("weight") ? object.getInt("weight") : 0;
                // On this path viewUid comes from list_view_uid and may be null.
                viewUid = !object.isNull("list_view_uid") ? object.getString("list_view_uid") : null;
                useQuantity = !object.isNull("use_quantity") ? object.getInt("use_quantity") : 0;
            } else if (type == 8) {
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
            } else if (type == 9) {
                uniqueId = object.getString("unique_id");
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
                currency = object.getString("currency");
                purchasable = object.getInt("purchasable") == 1;
            } else if (type == 10) {
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
            } else if (type == 11) {
                this.type = !object.isNull("type") ? object.getInt("type") : 0;
                cartUniqueId = object.getString("cart_unique_id");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
                qty = !object.isNull("qty") ? object.getInt("qty") : 0;
                maxQty = !object.isNull("max_qty") ? object.getInt("max_qty") : 0;
                weight = !object.isNull("weight") ? object.getInt("weight") : 0;
                viewUid = !object.isNull("list_view_uid") ? object.getString("list_view_uid") : null;
                // isNull is checked first, so getInt never runs on a missing key, and a missing
                // key reads as checked.
                checked = (object.isNull("checked") || object.getInt("checked") == 1);
            } else if (type == 12) {
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
                currency = object.getString("currency");
                purchasable = object.getInt("purchasable") == 1;
                this.type = !object.isNull("type") ? object.getInt("type") : 0;
            } else if (type == 13) {
                viewUid = object.getString("view_uid");
                title = object.getString("title");
                images[0] = object.getString("image");
                currency = object.getString("currency");
                price = !object.isNull("price") ? object.getLong("price") : 0l;
                currency = object.getString("currency");
                purchasable = object.getInt("purchasable") == 1;
                this.type = !object.isNull("type") ? object.getInt("type") : 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Index of the category group with the given code, or -1
    private int findTypeIndex(int categoryId) {
        // Linear scan over AppHelper.CategoryGroup.values(), calling values() again on each pass.
        // The first group whose code equals categoryId wins, so with duplicate codes the lower
        // position is returned.
        int categoriesLength = AppHelper.CategoryGroup.values().length;
        for (int n = 0; n < categoriesLength; n++) {
            if (AppHelper.CategoryGroup.values()[n].getCode() == categoryId) {
                return n;
            }
        }
        return -1;
    }

    // Index of the sub-category with the given code inside the given group, or -1
    private int findSubCategoryIndex(int categoryIndex, int subCategoryId) {
        // A negative index, as findTypeIndex returns for an unknown code, skips the search and
        // yields -1.
        if (categoryIndex >= 0) {
            int subCategoriesLength = AppHelper.CategoryGroup.values()[categoryIndex].getCategories().length;
            for (int n = 0; n < subCategoriesLength; n++) {
                if (AppHelper.CategoryGroup.values()[categoryIndex].getCategories()[n].getCode() == subCategoryId) {
                    return n;
                }
            }
        }
        return -1;
    }

    /**
     * Leaves every field at its initializer: the category and location ids at -1, the fixed-length
     * arrays with empty slots, and the rest null, 0 or false.
     */
    public Listing() {}

    /**
     * Parses with type 11. getJSONObject throws for a non-object element, which is then skipped,
     * so the result can be shorter than the array.
     */
    public static ArrayList<Listing> parseSupplierItems(JSONArray array) {
        ArrayList<Listing> listings = new ArrayList<>();

        for (int n = 0; n < array.length(); n++) {
            try {
                listings.add(new Listing(array.getJSONObject(n), 11));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listings;
    }

    /**
     * Builds a new list with parse type 12, skipping non-object elements as parseSupplierItems
     * does.
     */
    public static ArrayList<Listing> parseArray12(JSONArray array) {
        ArrayList<Listing> listings = new ArrayList<>();

        for (int n = 0; n < array.length(); n++) {
            try {
                listings.add(new Listing(array.getJSONObject(n), 12));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listings;
    }

    /**
     * Adds to the list passed in and returns that same list, so listings must not be null. Each
     * element uses parse type 13.
     */
    public static ArrayList<Listing> appendArray13(ArrayList<Listing> listings, JSONArray array) {
        for (int n = 0; n < array.length(); n++) {
            try {
                listings.add(new Listing(array.getJSONObject(n), 13));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listings;
    }

    /**
     * Appends exactly as appendArray13 does, but with parse type 10.
     */
    public static ArrayList<Listing> appendArray10(ArrayList<Listing> listings, JSONArray array) {
        for (int n = 0; n < array.length(); n++) {
            try {
                listings.add(new Listing(array.getJSONObject(n), 10));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listings;
    }

    /**
     * Builds a new list with parse type 9, which reads the same keys as type 1.
     */
    public static ArrayList<Listing> parseArray9(JSONArray array) {
        ArrayList<Listing> listings = new ArrayList<>();

        for (int n = 0; n<array.length(); n++) {
            try {
                listings.add(new Listing(array.getJSONObject(n), 9));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listings;
    }

    /**
     * Builds a new list with parse type 1, so each listing gets unique_id and purchasable along
     * with the basic fields.
     */
    public static ArrayList<Listing> parseArray1(JSONArray array) {
        ArrayList<Listing> listings = new ArrayList<>();

        for (int n=0; n<array.length(); n++) {
            try {
                listings.add(new Listing(array.getJSONObject(n), 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listings;
    }

    /**
     * Builds a new list with parse type 7, the cart shape that reads use_quantity.
     */
    public static ArrayList<Listing> parseArray7(JSONArray array) {
        ArrayList<Listing> listings = new ArrayList<>();

        for (int n=0; n<array.length(); n++) {
            try {
                listings.add(new Listing(array.getJSONObject(n), 7));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listings;
    }
}
