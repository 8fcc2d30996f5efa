package com.selrifen.v5.libs.customtabshelper;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;

/**
 * Opens a link in a custom tab when a browser provides them, else through the fallback.
 */
public class CustomTabsHelperFragment {

    public interface CustomTabsFallback {
        void openUri(Activity activity, Uri uri);
    }

    public static void open(Activity activity, CustomTabsIntent intent, Uri uri, CustomTabsFallback fallback) {
        String provider = CustomTabsClient.getPackageName(activity, null);
        if (provider == null) {
            fallback.openUri(activity, uri);
            return;
        }
        intent.intent.setPackage(provider);
        intent.launchUrl(activity, uri);
    }
}
