/*
 * Eagerly created singleton that must get init before any getter runs. Each read goes either to a
 * resource (support links, float-button switches, the API url, debug) or to the private
 * SharedPreferences file. Values written with apply are visible to the next read at once.
 */
package com.selrifen.v5.commons;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrifen.v5.R;

import java.util.UUID;

/**
 * SDK settings: fixed ones come from res/values/gamota_settings.xml, changing ones are kept in the
 * SharedPreferences "gamota_preferences".
 */
public class GamotaPreferencesHelper {
    private static final GamotaPreferencesHelper INSTANCE = new GamotaPreferencesHelper();
    /**
     * Null until init; any getter called earlier throws a NullPointerException.
     */
    private Context context;

    public static GamotaPreferencesHelper getInstance() {
        return INSTANCE;
    }

    public GamotaPreferencesHelper init(Context context) {
        // The application context outlives the activity that passed it in.
        this.context = context.getApplicationContext();
        return this;
    }

    /**
     * Looked up on each call; Android returns the same cached instance for the same name.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("gamota_preferences", Context.MODE_PRIVATE);
    }

    private String setting(int resId) {
        return context.getString(resId);
    }

    private boolean flag(int resId) {
        return context.getResources().getBoolean(resId);
    }

    public String getLang() {
        // The gamota_lang resource serves as the default until setLang stores a value.
        return prefs().getString("lang", setting(R.string.gamota_lang));
    }

    public void setLang(String lang) {
        prefs().edit().putString("lang", lang).apply();
    }

    /**
     * Read from the gamota_powered resource flag, so it cannot be changed at run time.
     */
    public boolean getAWStatus() {
        return flag(R.bool.gamota_powered);
    }

    public String getSupportPhone() {
        return setting(R.string.gamota_support_phone);
    }

    public String getSupportMessenger() {
        return setting(R.string.gamota_support_messenger);
    }

    public String getSupportFanpage() {
        return setting(R.string.gamota_support_fanpage);
    }

    public String getSupportForgotPassword() {
        return setting(R.string.gamota_support_forgot_password);
    }

    public String getSupportLink() {
        return setting(R.string.gamota_support_link);
    }

    public boolean getFloatButtonNewsStatus() {
        return flag(R.bool.gamota_news_enabled);
    }

    public String getFloatButtonNewsLink() {
        return setting(R.string.gamota_news_link);
    }

    public boolean getFloatButtonEventStatus() {
        return flag(R.bool.gamota_event_enabled);
    }

    public String getFloatButtonEventLink() {
        return setting(R.string.gamota_event_link);
    }

    public boolean getFloatButtonGCStatus() {
        return flag(R.bool.gamota_gc_enabled);
    }

    public String getFloatButtonGCLink() {
        return setting(R.string.gamota_gc_link);
    }

    public boolean isDebug() {
        return flag(R.bool.gamota_debug);
    }

    public String getApiUrl() {
        return setting(R.string.gamota_api_url);
    }

    /**
     * Suffixing the key with alertId gives each alert its own flag, e.g. "isNotShowToday_7".
     */
    public void setIsNotShowToday(String alertId, boolean notShow) {
        prefs().edit().putBoolean("isNotShowToday_" + alertId, notShow).apply();
    }

    /**
     * Stored as whatever int the caller passes; it is not converted here.
     */
    public void setTimeNotShowToday(String alertId, int seconds) {
        prefs().edit().putInt("timeNotShowToday_" + alertId, seconds).apply();
    }

    public String getCacheLoginSessionUserID() {
        return prefs().getString("cacheLoginSessionUserID", "");
    }

    public void setCacheLoginSessionUserID(String userId) {
        prefs().edit().putString("cacheLoginSessionUserID", userId).apply();
    }

    /** A random id made on first use and kept from then on. */
    public String getDeviceId() {
        // A null default tells "never made" apart from a stored id. After the first call, the same
        // UUID string is returned until the app's data is cleared.
        String id = prefs().getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString("deviceId", id).apply();
        }
        return id;
    }
}
