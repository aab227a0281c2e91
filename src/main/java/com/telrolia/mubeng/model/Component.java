/*
 * Parses layout components from JSON, using a category argument to choose among flat forms and
 * forms with nested collections. Categories 0 and 5 read seq and a JSON category field, which
 * decides whether a Listing array or an Option call-to-action array is parsed. Categories 1 to 3
 * read only flat keys, and category 4 always parses a list. parseList builds category 0
 * components, as used by AppInfo category 3; parseListLayout builds category 5 components, as used
 * by AppInfo category 7. A single try per constructor means a failing required key leaves all
 * later fields at defaults.
 */
package com.telrolia.mubeng.model;

import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Component {

    // category 0
    public String uniqueId;
    public String viewUid;
    public String name;
    public String icon;
    public int seq;
    public String attr1;
    public String attr2;
    /**
     * Holds the JSON category value, not the constructor argument; in categories 0 and 5 it
     * selects which nested collection is parsed.
     */
    public int category;
    public ArrayList<Listing> list;
    public ArrayList<Option> cta; // category 4
    public String background;
    public int alpha;

    // category 5
    public int numPage;
    /**
     * numPage, currentPage and listCount are read only by category 5.
     */
    public int currentPage;
    public int listCount;
    public WebView webView;

    public Component(JSONObject jsonObject, int category) {

        try {

            if (category == 0) {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                // seq is required; if it is missing, attr1, attr2, category and everything after
                // them stay default.
                this.seq = jsonObject.getInt("seq");
                this.attr1 = !jsonObject.isNull("attr1") ? jsonObject.getString("attr1") : null;
                this.attr2 = !jsonObject.isNull("attr2") ? jsonObject.getString("attr2") : null;
                this.category = jsonObject.getInt("category");

                // this.category is the value just read, so JSON category 1 fills list and 4 fills
                // cta, and any other value leaves both null. For example, category 4 with a cta
                // array of two objects yields a cta of size 2 and a null list.
                if (this.category == 1) {

                    this.list = Listing.parseArray9(jsonObject.getJSONArray("list"));

                } else if (this.category == 4) {

                    this.cta = Option.parseList(jsonObject.getJSONArray("cta"));

                }

                // background and alpha are read after the nested parse, so a missing list or cta
                // array leaves them null and 0.
                this.background = !jsonObject.isNull("background") ? jsonObject.getString("background") : null;
                this.alpha = !jsonObject.isNull("alpha") ? jsonObject.getInt("alpha") : 0;

            } else if (category == 1) {

                // Categories 1 to 3 read only flat keys and never seq or category; category 3
                // alone adds attr2.
                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                this.attr1 = !jsonObject.isNull("attr1") ? jsonObject.getString("attr1") : null;
                this.background = !jsonObject.isNull("background") ? jsonObject.getString("background") : null;
                this.alpha = !jsonObject.isNull("alpha") ? jsonObject.getInt("alpha") : 0;

            } else if (category == 2) {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                this.attr1 = !jsonObject.isNull("attr1") ? jsonObject.getString("attr1") : null;
                this.background = !jsonObject.isNull("background") ? jsonObject.getString("background") : null;
                this.alpha = !jsonObject.isNull("alpha") ? jsonObject.getInt("alpha") : 0;

            } else if (category == 3) {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                this.attr1 = !jsonObject.isNull("attr1") ? jsonObject.getString("attr1") : null;
                this.attr2 = !jsonObject.isNull("attr2") ? jsonObject.getString("attr2") : null;
                this.background = !jsonObject.isNull("background") ? jsonObject.getString("background") : null;
                this.alpha = !jsonObject.isNull("alpha") ? jsonObject.getInt("alpha") : 0;

            } else if (category == 4) {

                this.uniqueId = !jsonObject.isNull("unique_id") ? jsonObject.getString("unique_id") : null;
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                this.attr1 = !jsonObject.isNull("attr1") ? jsonObject.getString("attr1") : null;
                // Category 4 always requires a list array, parsed with parseArray1, and never
                // reads cta.
                this.list = Listing.parseArray1(jsonObject.getJSONArray("list"));
                this.background = !jsonObject.isNull("background") ? jsonObject.getString("background") : null;
                this.alpha = !jsonObject.isNull("alpha") ? jsonObject.getInt("alpha") : 0;

            } else if (category == 5) {

                // Category 5 is the layout form: it has no unique_id, but adds paging counters and
                // list_count.
                this.viewUid = !jsonObject.isNull("view_uid") ? jsonObject.getString("view_uid") : null;
                this.name = !jsonObject.isNull("name") ? jsonObject.getString("name") : null;
                this.icon = !jsonObject.isNull("icon") ? jsonObject.getString("icon") : null;
                this.seq = jsonObject.getInt("seq");
                this.attr1 = !jsonObject.isNull("attr1") ? jsonObject.getString("attr1") : null;
                this.attr2 = !jsonObject.isNull("attr2") ? jsonObject.getString("attr2") : null;
                this.category = jsonObject.getInt("category");
                // The paging keys are camelCase, unlike the snake_case list_count, and default to
                // 0.
                this.numPage = !jsonObject.isNull("numPage") ? jsonObject.getInt("numPage") : 0;
                this.currentPage = !jsonObject.isNull("currentPage") ? jsonObject.getInt("currentPage") : 0;

                if (this.category == 1) {

                    // Same branching as category 0, except that the list is parsed with
                    // parseArray12.
                    this.list = Listing.parseArray12(jsonObject.getJSONArray("list"));

                } else if (this.category == 4) {

                    this.cta = Option.parseList(jsonObject.getJSONArray("cta"));

                }
                this.background = !jsonObject.isNull("background") ? jsonObject.getString("background") : null;
                this.alpha = !jsonObject.isNull("alpha") ? jsonObject.getInt("alpha") : 0;
                this.listCount = !jsonObject.isNull("list_count") ? jsonObject.getInt("list_count") : 0;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Component> parseList(JSONArray jsonArray) {
        ArrayList<Component> itemList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Non-object elements are skipped, so the list can be shorter than the array.
                itemList.add(new Component(jsonArray.getJSONObject(i), 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

    public static ArrayList<Component> parseListLayout(JSONArray jsonArray) {
        ArrayList<Component> itemList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Uses category 5, the layout form with paging fields.
                itemList.add(new Component(jsonArray.getJSONObject(i), 5));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

}
