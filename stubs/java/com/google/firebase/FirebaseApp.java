// Stand-in for Firebase's FirebaseApp (Firebase needs Google's host app and servers, not available here).
// One default app per process, created by initializeApp or automatically on the first getApps call,
// as the Firebase init provider does on a device.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null)
            instance = new FirebaseApp(context);
        return instance;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        initializeApp(context);
        return new ArrayList<>(Collections.singletonList(instance));
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
