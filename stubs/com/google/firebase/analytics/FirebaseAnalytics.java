// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), whose real SDK reports to
// Google's servers: keeps every event and user property in memory and logs it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per process, as in Firebase; the game or a test reads what was logged.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    /** Every event logged, in order: name and parameters. */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    /** The user properties set, by name. */
    public final Map<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, params));
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i("FirebaseAnalytics", "user property " + name + "=" + value);
    }

    public static class Param {
        public static final String CHARACTER = "character";
        public static final String LEVEL = "level";
        public static final String ORIGIN = "origin";
        public static final String SIGN_UP_METHOD = "sign_up_method";
    }

    public static class Event {
        public static final String APP_OPEN = "app_open";
        public static final String LEVEL_UP = "level_up";
        public static final String SIGN_UP = "sign_up";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
    }
}
