package com.telrolia.mubeng.model;

/**
 * Plain holder with no parsing; every field stays null until set by hand.
 */
public class Summary {

    public String id;
    public String title;
    public String subtitle;
    public String imageUrl;
    public String footer;
    public String link;

    public Summary() {
    }

}
