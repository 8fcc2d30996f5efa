/*
 * Sends app-open, level and login events, and the logged-in user ID, to the AppsFlyer SDK through
 * its shared singleton. startTracking and trackAppLaunch both read the developer key via
 * getAppsflyerKey and pass it with the Application, while the event methods pass the Activity with
 * an event name and a map of values. Apart from its log tag the class keeps no state, and
 * setCustomerUserId takes the ID from the cached login session.
 */
package com.selrifen.v5;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.model.GMOUserLoginResult;

import java.util.HashMap;
import java.util.Map;

public class GMOAFEventTracking {
	public static String TAG = "GMOAppflyerEventTracking";

	/**
	 * スタート
	 *
	 * @param context
	 */
	public static void startTracking(Activity context) {
		Log.e(TAG, "startTracking");
		AppsFlyerLib.getInstance().startTracking(context.getApplication(), getAppsflyerKey(context));
	}

	/**
	 * 顧客ユーザーIDの設定
	 *
	 * @param helper
	 */
	public static void setCustomerUserId(GamotaPreferencesHelper helper) {
		Log.e(TAG, "setCustomerUserId");
		AppsFlyerLib.getInstance().setCustomerUserId(helper.getCacheLoginSessionUserID());
	}

	/**
	 * lvUp
	 *
	 * @param level:レベル
	 * @param context
	 */
	public static void trackLevel(int level, Activity context) {
		Log.e(TAG, "trackLevel");
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_level", level);
		eventValue.put("af_score", 1);
		// af_score is always 1 whatever the level; e.g. trackLevel(5, activity) sends af_level=5
		// and af_score=1 under af_level_achieved.
		AppsFlyerLib.getInstance().trackEvent(context, "af_level_achieved", eventValue);
	}

	/**
	 * アプリの起動
	 *
	 * @param context
	 */
	public static void trackAppLaunch(Activity context) {
		Log.e(TAG, "trackAppLaunch");
		AppsFlyerLib.getInstance().trackAppLaunch(context.getApplication(), getAppsflyerKey(context));
	}

	/**
	 * ログインイベントの追跡
	 *
	 * @param context
	 * @param result
	 * @param helper
	 */
	public static void trackEventLogin(Activity context, GMOUserLoginResult result, GamotaPreferencesHelper helper) {
		Log.e(TAG, "trackEventLogin");
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_customer_user_id", result.getUserId());
		eventValue.put("username", result.getUserName());
		// The device ID is derived from the same preferences helper and is sent next to the user
		// ID and name taken from the login result.
		eventValue.put("gmo_device_id", Util.getGMODeviceId(helper));
		AppsFlyerLib.getInstance().trackEvent(context, "af_login", eventValue);
	}

	/**
	 * マニフェストのメタデータからキーを取得し、無ければ既定値を返す
	 *
	 * @param context
	 */
	private static String getAppsflyerKey(Activity context) {
		String appsflyerkey = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			// A missing meta-data bundle and a missing key both end as null here and fall to the
			// default below, so the empty initial value is never returned.
			appsflyerkey = bundle == null ? null : bundle.getString("com.gmo.appsflyerKey");
			if (appsflyerkey == null) {
				appsflyerkey = "YOUR_APPSFLYER_DEV_KEY";
			}
		} catch (PackageManager.NameNotFoundException e) {
			appsflyerkey = "YOUR_APPSFLYER_DEV_KEY";
		}
		return appsflyerkey;
	}

	public static void enableUninstallTracking() {
	}

}
