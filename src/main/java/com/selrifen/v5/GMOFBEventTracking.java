/*
 * Reports app-open, level, login, purchase, page-view, notification, sharing and in-game progress
 * events to Firebase Analytics. Each method fills a fresh Bundle and makes one logEvent call, or
 * one setUserProperty call, on the FirebaseAnalytics instance the caller passes in, so nothing is
 * kept between calls. The earlier methods identify the player by putting the login result's user
 * ID or the stored role name under Firebase's CHARACTER parameter. The later game-side methods
 * take role_id and server_id strings from the caller instead.
 */
package com.selrifen.v5;

import android.os.Bundle;
import android.util.Log;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that each build one Bundle and log one Firebase event. Event names come from
 * FBConstants or from Firebase's own constants (a popup's from its caller), so changing a name
 * changes which event the reports receive.
 */
public class GMOFBEventTracking {
    /**
     * Only the earlier methods log under this tag; setUserProperty and the role/server methods
     * further down write no log line.
     */
    public static String TAG = "GMOFirebaseEventTracking";

    /**
     * アプリの起動追跡
     *
     * @param firebaseAnalytics
     */
    public static void trackAppOpen(FirebaseAnalytics firebaseAnalytics) {
        Log.e(TAG, "trackAppOpen");

        Bundle bundle = new Bundle();
        // ORIGIN is always the fixed "main_activity", whichever screen makes the call.
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, "main_activity");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }

    /**
     * LvUP追跡
     *
     * @param firebaseAnalytics
     * @param result
     * @param level:レベル
     */
    public static void trackLevel(FirebaseAnalytics firebaseAnalytics, GMOUserLoginResult result, int level) {
        Log.e(TAG, "trackLevel");

        Bundle bundle = new Bundle();
        // LEVEL goes in as a string, e.g. level 12 becomes "12"; trackLevelUp instead stores an
        // int under its own "level" key and a different event name.
        bundle.putString(FirebaseAnalytics.Param.LEVEL, String.valueOf(level));
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, result.getUserId());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    /**
     * チュートリアル完了トラック
     *
     * @param firebaseAnalytics
     */
    public static void trackTutorialComplete(FirebaseAnalytics firebaseAnalytics, EncryptedPreferences encPreferences) {
        Log.e(TAG, "trackTutorialComplete");
        Bundle bundle = new Bundle();
        // The character is the "roleName" held in the encrypted preferences, or an empty string
        // when none has been stored.
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, encPreferences.getString("roleName", ""));
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
    }

    /**
     * 10分経過追跡
     *
     * @param firebaseAnalytics
     */
    public static void trackTenMinutes(FirebaseAnalytics firebaseAnalytics, EncryptedPreferences encPreferences) {
        Log.e(TAG, "trackTenMinutes");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, encPreferences.getString("roleName", ""));
        // The event name is the literal "ten_minutes", not a Firebase or FBConstants name, and the
        // character comes from the same roleName lookup as the tutorial event.
        firebaseAnalytics.logEvent("ten_minutes", bundle);
    }

    /**
     * FBで共有ボタンのクリック追跡
     *
     * @param firebaseAnalytics
     * @param result
     * @param value
     */
    public static void trackShareScreenFacebook(FirebaseAnalytics firebaseAnalytics, GMOUserLoginResult result, String value) {
        Log.e(TAG, "trackShareScreenFacebook");
        Bundle bundle = new Bundle();
        // value is passed through unchanged under a plain "value" key, and the login result's user
        // ID marks who shared.
        bundle.putString("value", value);
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, result.getUserId());
        firebaseAnalytics.logEvent(GMOFBEventTracking.FBConstants.share_facebook, bundle);
    }

    /**
     * Messengerで共有ボタンのクリック追跡
     *
     * @param firebaseAnalytics
     * @param result
     * @param value
     */
    public static void trackShareScreenMessenger(FirebaseAnalytics firebaseAnalytics, GMOUserLoginResult result, String value) {
        Log.e(TAG, "trackShareScreenMessenger");
        Bundle bundle = new Bundle();
        // Same payload shape as the Facebook share; only the event name differs, so reports tell
        // the two apart by name alone.
        bundle.putString("value", value);
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, result.getUserId());
        firebaseAnalytics.logEvent(GMOFBEventTracking.FBConstants.send_messenger, bundle);
    }

    /**
     * 支払いページビュー追跡
     *
     * @param firebaseAnalytics
     * @param result
     */
    public static void trackOpenPaymentView(FirebaseAnalytics firebaseAnalytics, GMOUserLoginResult result) {
        Log.e(TAG, "trackOpenPaymentView");
        Bundle bundle = new Bundle();
        // Carries only the user ID; trackInfoView with pageType 0 logs this same event name with
        // the same payload.
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, result.getUserId());
        firebaseAnalytics.logEvent(GMOFBEventTracking.FBConstants.open_payment_view, bundle);
    }

    /**
     * 支払い成功追跡
     *
     * @param firebaseAnalytics
     * @param result
     * @param json
     */
    public static void trackAppPurchase(FirebaseAnalytics firebaseAnalytics, GMOUserLoginResult result, JSONObject json) {
        Log.e(TAG, "trackAppPurchase");
        // If any of the four purchase fields is missing or of the wrong type, the JSONException
        // skips logEvent, so no partial purchase event is sent and the error is only printed.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("package_name", json.getString("packageName"));
            bundle.putString("product_id", json.getString("productId"));
            // purchaseTime is read as a long and purchaseState as an int, then both are stored as
            // strings; e.g. a state of 1 becomes "1".
            bundle.putString("purchase_time", String.valueOf(json.getLong("purchaseTime")));
            bundle.putString("purchase_state", String.valueOf(json.getInt("purchaseState")));
            bundle.putString(FirebaseAnalytics.Param.CHARACTER, result.getUserId());
            firebaseAnalytics.logEvent(GMOFBEventTracking.FBConstants.app_purchase, bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ログイン追跡
     *
     * @param firebaseAnalytics
     * @param logType
     * @param userId
     */
    public static void trackEventLogin(FirebaseAnalytics firebaseAnalytics, String logType, String userId) {
        Log.e(TAG, "trackEventLogin");
        Bundle bundle = new Bundle();
        // userId arrives as a plain string here rather than from a login result, so the caller
        // chooses which ID is reported.
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId);
        // logType becomes the event name itself, so the caller decides which event this is.
        firebaseAnalytics.logEvent(logType, bundle);
    }

    /**
     * サインアップ追跡
     */
    public static void trackSignUp(FirebaseAnalytics firebaseAnalytics) {
        Log.e(TAG, "trackSignUp");
        Bundle bundle = new Bundle();
        // The sign-up method is always "normal", and no user data is attached.
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "normal");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    /**
     * 通知プッシュのクリック追跡
     *
     * @param firebaseAnalytics
     * @param title:通知のタイトル
     */
    public static void trackNotificationOpen(FirebaseAnalytics firebaseAnalytics, String title) {
        Log.e(TAG, "trackNotificationOpen");
        Bundle bundle = new Bundle();
        // Only the notification title is sent; no user or role ID is attached.
        bundle.putString("title", title);
        firebaseAnalytics.logEvent(GMOFBEventTracking.FBConstants.notification_open_normal, bundle);
    }

    /**
     * リンクの表示でのリンクの追跡プッシュ通知
     *
     * @param firebaseAnalytics
     * @param title:通知のタイトル
     * @param url:通知内リンク
     */
    public static void trackNotificationOpenLink(FirebaseAnalytics firebaseAnalytics, String title, String url) {
        Log.e(TAG, "trackNotificationOpenLink");
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // The link goes with the same title key, and a separate event name keeps link opens and
        // plain opens counted apart.
        bundle.putString("url", url);
        firebaseAnalytics.logEvent(GMOFBEventTracking.FBConstants.notification_open_link, bundle);
    }

    /**
     * 各ページ追跡ビュー
     *
     * @param firebaseAnalytics
     * @param result
     * @param pageType
     */
    public static void trackInfoView(FirebaseAnalytics firebaseAnalytics, GMOUserLoginResult result, int pageType) {
        Log.e(TAG, "trackInfoView");
        // Starting at the payment view makes any pageType outside 0 to 5 fall back to it; e.g.
        // pageType 3 logs open_event_view and pageType 9 logs open_payment_view.
        String typeName = FBConstants.open_payment_view;

        if (pageType == 0) {
            typeName = FBConstants.open_payment_view;
        } else if (pageType == 1) {
            typeName = FBConstants.open_info_user_view;
        } else if (pageType == 2) {
            typeName = FBConstants.open_news_view;
        } else if (pageType == 3) {
            typeName = FBConstants.open_event_view;
        } else if (pageType == 4) {
            typeName = FBConstants.open_gc_view;
        } else if (pageType == 5) {
            typeName = FBConstants.open_support_view;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, result.getUserId());
        firebaseAnalytics.logEvent(typeName, bundle);
    }

    /**
     * ユーザープロパティーの設定
     *
     * @param firebaseAnalytics
     * @param helper
     */
    public static void setUserProperty(FirebaseAnalytics firebaseAnalytics, GamotaPreferencesHelper helper) {
        // The cached login session user ID is stored as a user property named "setCustomerUserId"
        // rather than sent as an event.
        firebaseAnalytics.setUserProperty("setCustomerUserId", helper.getCacheLoginSessionUserID());
    }

    /**
     * 追加データのダウンロード追跡
     */
    public static void trackUpdateData(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId, Boolean isDownload) {
        // All the role/server methods from here down put the caller's strings under the same
        // role_id and server_id keys, then add at most one event-specific value.
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        // isDownload must not be null: putBoolean takes a primitive, so unboxing a null Boolean
        // throws before anything is logged.
        bundle.putBoolean("is_download", isDownload);
        firebaseAnalytics.logEvent(FBConstants.download_additional_update_data, bundle);
    }

    /**
     * キャラクターのLvUP追跡
     */
    public static void trackLevelUp(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId, int level) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        // level is stored as an int here, unlike the string LEVEL parameter in trackLevel.
        bundle.putInt("level", level);
        firebaseAnalytics.logEvent(FBConstants.level_up, bundle);
    }

    /**
     * ゲームログイン追跡
     */
    public static void trackLoginGame(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        firebaseAnalytics.logEvent(FBConstants.login_game, bundle);
    }

    /**
     * ミッション達成追跡
     */
    public static void trackReactMission(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId, String missionName) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        bundle.putString("mission_name", missionName);
        // mission_name is the caller's text as given, with no lookup or checking.
        firebaseAnalytics.logEvent(FBConstants.react_mission, bundle);
    }

    /**
     * クラン参加追跡
     */
    public static void trackJoinClan(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId, String clanName) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        bundle.putString("clan_name", clanName);
        firebaseAnalytics.logEvent(FBConstants.join_clan, bundle);
    }

    /**
     * クランバトル参加追跡
     */
    public static void trackBattleClan(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId, String clanName) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        bundle.putString("clan_name", clanName);
        // Uses the same clan_name key as trackJoinClan; only the event name join_battle_clan
        // separates a battle from a join.
        firebaseAnalytics.logEvent(FBConstants.join_battle_clan, bundle);
    }

    /**
     * 初回チャージ追跡
     */
    public static void trackFirstRecharge(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        // No amount is sent with the first recharge, only the role and server.
        firebaseAnalytics.logEvent(FBConstants.first_recharge, bundle);
    }

    /**
     * ショップを開いたがチャージなし追跡
     */
    public static void trackOpenShopButNoRecharge(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        // This event and open_shop_and_recharge below carry identical parameters, so which one is
        // logged depends entirely on which method the caller picks.
        firebaseAnalytics.logEvent(FBConstants.open_shop_but_no_recharge, bundle);
    }

    /**
     * ショップを開いてチャージ追跡
     */
    public static void trackOpenShopAndRecharge(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        firebaseAnalytics.logEvent(FBConstants.open_shop_and_recharge, bundle);
    }

    /**
     * 福利ボタンのクリック追跡
     */
    public static void trackPressWelfare(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        firebaseAnalytics.logEvent(FBConstants.press_welfare, bundle);
    }

    /**
     * アクティビティボタンのクリック追跡
     */
    public static void trackPressActivity(FirebaseAnalytics firebaseAnalytics, String roleId, String serverId) {
        Bundle bundle = new Bundle();
        bundle.putString("role_id", roleId);
        bundle.putString("server_id", serverId);
        // Same payload as trackPressWelfare; only the event name differs.
        firebaseAnalytics.logEvent(FBConstants.press_activity, bundle);
    }

    /**
     * ポップアップ追跡
     */
    public static void trackPopup(FirebaseAnalytics firebaseAnalytics, String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        // The caller's name becomes the event name and type is the only parameter, so no user or
        // role is attached.
        firebaseAnalytics.logEvent(name, bundle);
    }

    /**
     * Each constant's string equals its field name; Firebase receives the strings, so renaming a
     * field alone leaves the reported event names unchanged.
     */
    public static class FBConstants {
        // input:ユーザーID role_id:String server_id:String is_download:Boolean
        public static final String download_additional_update_data = "download_additional_update_data";

        // input:ユーザーID role_id:String server_id:String level:int
        public static final String level_up = "level_up";

        // input:ユーザーID role_id:String server_id:String
        public static final String login_game = "login_game";

        // input:ユーザーID role_id:String server_id:String mission_name:String
        public static final String react_mission = "react_mission";

        // input:ユーザーID role_id:String server_id:String clan_name:String
        public static final String join_clan = "join_clan";

        // input:ユーザーID role_id:String server_id:String clan_name:String
        public static final String join_battle_clan = "join_battle_clan";

        // input:ユーザーID role_id:String server_id:String
        public static final String first_recharge = "first_recharge";

        // input:ユーザーID role_id:String server_id:String
        public static final String open_shop_but_no_recharge = "open_shop_but_no_recharge";

        // input:ユーザーID role_id:String server_id:String
        public static final String open_shop_and_recharge = "open_shop_and_recharge";

        // input:ユーザーID role_id:String server_id:String
        public static final String press_welfare = "press_welfare";

        // input:ユーザーID role_id:String server_id:String
        public static final String press_activity = "press_activity";

        // input:ユーザーID type:String
        public static final String event_name = "event_name";


        ///////////////////////////////////////////

        //	引数:userId String value:String
        public static final String share_facebook = "share_facebook";

        //	引数:userId String value:String
        public static final String send_messenger = "send_messenger";

        //	引数:title:String url:String
        public static final String notification_open_link = "notification_open_link";

        //	引数:title:String
        public static final String notification_open_normal = "notification_open_normal";

        //	引数:userId String user_id:String server_id:String title:String
        public static final String notification_inbox_open = "notification_inbox_open";

        // payment view
        public static final String open_payment_view = "open_payment_view";

        // info user view
        public static final String open_info_user_view = "open_info_user_view";

        // news view
        public static final String open_news_view = "open_news_view";

        // event view
        public static final String open_event_view = "open_event_view";

        // gc view
        public static final String open_gc_view = "open_gc_view";

        // support view
        public static final String open_support_view = "open_support_view";

        // purchase
        public static final String app_purchase = "app_purchase";
    }
}
