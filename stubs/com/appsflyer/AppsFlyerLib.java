// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk), whose real SDK reports to AppsFlyer's
// servers: keeps every event in memory and logs it.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One instance per process. startTracking and trackAppLaunch are kept as events of their own name
 * with the dev key; the game or a test reads what was kept.
 */
public final class AppsFlyerLib {
    private static AppsFlyerLib instance;
    /** Every event, in order: name and values. */
    public final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();
    public String customerUserId;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void startTracking(Application application, String devKey) {
        trackEvent(application, "startTracking", Collections.<String, Object>singletonMap("devKey", devKey));
    }

    public void trackAppLaunch(Application application, String devKey) {
        trackEvent(application, "trackAppLaunch", Collections.<String, Object>singletonMap("devKey", devKey));
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i("AppsFlyer", "customer user id " + id);
    }

    public void trackEvent(Context context, String name, Map<String, Object> values) {
        events.add(Pair.create(name, values));
        Log.i("AppsFlyer", "event " + name + " " + values);
    }
}
