package com.telrolia.mubeng.model;

/**
 * One side of a chat thread. Type 0 and 2 take their photo from the user photo base URL, any other
 * type from the app icon base URL.
 */
public class ChatUser {
    public String name;
    public String photo;
    public int type;

    /**
     * Values are stored as given, with no null or range check on type.
     */
    public ChatUser(String name, String photo, int type) {
        this.name = name;
        this.photo = photo;
        this.type = type;
    }
}
