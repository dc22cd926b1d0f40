/*
 * Stand-in for Firebase's FirebaseApp (Firebase is not served by a registry): keeps the apps the
 * client initialises, by name, with their options. A test can mark the push service absent
 * (setServiceAvailable(false)); instance ids then hand out no token.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> apps = new LinkedHashMap<String, FirebaseApp>();
    private static boolean serviceAvailable = true;

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<FirebaseApp>(apps.values());
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(name, options);
        apps.put(name, app);
        return app;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    /** For tests: whether the device offers the push service. */
    public static synchronized void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    public static synchronized boolean isServiceAvailable() {
        return serviceAvailable;
    }

    /** For tests: forgets every app. */
    public static synchronized void clearApps() {
        apps.clear();
    }
}
