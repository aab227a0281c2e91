// Stand-in for com.google.firebase.FirebaseApp (Firebase, which no registry serves). There is no
// Firebase service here: the app keeps its context and options, and at start the install's
// instance-id token is made (see FirebaseInstanceId).
package com.google.firebase;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /** Each call (one per Application start) replaces the default app. */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // This stub replaces any default app, unlike Firebase, which throws when one already
        // exists.
        instance = new FirebaseApp(context.getApplicationContext(), options);
        FirebaseInstanceId.getInstance().getToken();
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
