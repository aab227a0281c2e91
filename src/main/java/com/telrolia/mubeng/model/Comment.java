/*
 * Parses comment records from JSON. Category 0 reads the author's uid, photo and name plus the
 * text, type and creation date; category 1 adds the title, image and uid of the list the comment
 * belongs to. parseList and parseListWithTitle turn an array into category 0 or category 1
 * comments.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {

    // category 0
    public String viewUid;
    public String photo;
    public String name;
    public String comment;
    public int type;
    public String creationDate;

    // category 1
    public String listTitle;
    public String listImage;
    public String listViewUid;

    public Comment(JSONObject jsonObject, int category) {

        if (category == 0) {

            try {

                // view_uid, photo and name use getString without an isNull guard, so a missing key
                // throws and leaves every field null or 0.
                this.viewUid = jsonObject.getString("view_uid");
                this.photo = jsonObject.getString("photo");
                this.name = jsonObject.getString("name");
                this.comment = !jsonObject.isNull("comment") ? jsonObject.getString("comment") : null;
                // type defaults to 0 when absent.
                this.type = !jsonObject.isNull("type") ? jsonObject.getInt("type") : 0;
                this.creationDate = !jsonObject.isNull("creation_date") ? jsonObject.getString("creation_date") : null;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (category == 1) {

            try {

                this.viewUid = jsonObject.getString("view_uid");
                this.photo = jsonObject.getString("photo");
                this.name = jsonObject.getString("name");
                this.comment = !jsonObject.isNull("comment") ? jsonObject.getString("comment") : null;
                this.type = !jsonObject.isNull("type") ? jsonObject.getInt("type") : 0;
                this.creationDate = !jsonObject.isNull("creation_date") ? jsonObject.getString("creation_date") : null;
                // Category 1 adds the list title, image and uid on top of the category 0 fields.
                this.listTitle = !jsonObject.isNull("list_title") ? jsonObject.getString("list_title") : null;
                this.listImage = !jsonObject.isNull("list_image") ? jsonObject.getString("list_image") : null;
                this.listViewUid = !jsonObject.isNull("list_view_uid") ? jsonObject.getString("list_view_uid") : null;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds category 0 entries; a non-object element is skipped after its error is printed.
     */
    public static ArrayList<Comment> parseList(JSONArray jsonArray) {
        ArrayList<Comment> itemList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                itemList.add(new Comment(jsonArray.getJSONObject(i),0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

    /**
     * Same loop as parseList but with category 1, so entries also carry the list fields.
     */
    public static ArrayList<Comment> parseListWithTitle(JSONArray jsonArray) {
        ArrayList<Comment> itemList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                itemList.add(new Comment(jsonArray.getJSONObject(i),1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

}
