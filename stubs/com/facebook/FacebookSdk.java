// Stand-in for the Facebook SDK (com.facebook.android:facebook-share), whose real SDK talks to
// Facebook's app and servers: marks the SDK initialized, which the share dialog needs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static volatile boolean initialized;

    public static void sdkInitialize(Context context) {
        initialized = true;
        Log.i("FacebookSdk", "initialized for " + context.getPackageName());
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
