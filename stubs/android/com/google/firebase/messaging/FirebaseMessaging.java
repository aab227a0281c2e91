// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase, which no registry serves).
// No push service exists here: subscribed topics are recorded in the SharedPreferences
// "firebase_stand_in" under "topics".
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public void subscribeToTopic(String topic) {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", Collections.<String>emptySet()));
        // This stub accepts any name; Firebase throws for invalid topic names.
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).apply();
    }
}
