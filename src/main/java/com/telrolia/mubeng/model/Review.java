/*
 * Turns review JSON into Review objects. parseArray and parseArrayAlt differ only in the type they
 * pass, 0 or 1, and the constructor reads the same keys for both. Photo and name are required,
 * comment and rating are optional, and up to five image URLs are collected in key order. Errors
 * are logged rather than thrown, so a bad object still yields a partly filled Review.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review {
    public String photoUrl;
    public String reviewerName;
    public String comment;
    public int rating;
    public ArrayList<String> imageUrls;

    private static final String[] IMAGE_KEYS = {
            "image",
            "image2",
            "image3",
            "image4",
            "image5",
    };

    /**
     * Types other than 0 and 1 leave every field null or 0, including imageUrls.
     */
    public Review(JSONObject object, int type) {
        try {
            if (type == 0) {
                photoUrl = object.getString("photo");
                reviewerName = object.getString("name");
                comment = !object.isNull("comment") ? object.getString("comment") : null;
                rating = !object.isNull("rating") ? object.getInt("rating") : 0;
                imageUrls = new ArrayList<>();
                // Only present, non-null keys are added, so gaps close up. For example, an object
                // with only image and image3 gives a list of two, with the image3 URL at index 1.
                for (int n = 0; n < IMAGE_KEYS.length; n++) {
                    if (!object.isNull(IMAGE_KEYS[n])) {
                        imageUrls.add(object.getString(IMAGE_KEYS[n]));
                    }
                }
            }  else if (type == 1) {
                photoUrl = object.getString("photo");
                reviewerName = object.getString("name");
                comment = !object.isNull("comment") ? object.getString("comment") : null;
                rating = !object.isNull("rating") ? object.getInt("rating") : 0;
                imageUrls = new ArrayList<>();
                for (int n = 0; n < IMAGE_KEYS.length; n++) {
                    if (!object.isNull(IMAGE_KEYS[n])) {
                        imageUrls.add(object.getString(IMAGE_KEYS[n]));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Review> parseArray(JSONArray array) {
        ArrayList<Review> reviews = new ArrayList<>();

        // A non-object element throws and is left out, so the list can be shorter than the array.
        for (int n = 0; n < array.length(); n++) {
            try {
                reviews.add(new Review(array.getJSONObject(n), 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return reviews;
    }

    public static ArrayList<Review> parseArrayAlt(JSONArray array) {
        ArrayList<Review> reviews = new ArrayList<>();

        for (int n = 0; n<array.length(); n++) {
            try {
                reviews.add(new Review(array.getJSONObject(n), 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return reviews;
    }
}
