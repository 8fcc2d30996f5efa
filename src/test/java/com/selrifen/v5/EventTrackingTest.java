/*
 * Calls each Firebase and AppsFlyer tracking helper and compares the log returned by events()
 * against expected text. That log has one line per event: a source prefix, the event name and its
 * parameters, in call order. Each events() call is expected to hold only the events logged since
 * the previous call, as the final assertion of the AppsFlyer test shows. The Firebase test also
 * checks the user property taken from the cached login user ID. The AppsFlyer test checks the dev
 * key read from the app's metadata and the fallback key used once that metadata is removed.
 */
package com.selrifen.v5;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOUserLoginResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EventTrackingTest extends AppTest {

    /**
     * The user's ID "u2" is what most expected lines show as 'character'.
     */
    private GMOUserLoginResult user() {
        GMOUserLoginResult user = new GMOUserLoginResult();
        user.setUserId("u2");
        user.setUserName("kiem");
        return user;
    }

    /**
     * The cached session ID "u1" differs from the user object's "u2", so the expected text shows
     * which source each event reads. login_appota, setCustomerUserId and the AppsFlyer customer ID
     * take u1.
     */
    private GamotaPreferencesHelper helper() {
        GamotaPreferencesHelper helper = GamotaPreferencesHelper.getInstance().init(app);
        helper.setCacheLoginSessionUserID("u1");
        return helper;
    }

    @Test
    public void firebaseEventsCarryTheirParameters() throws Exception {
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(app);
        GMOUserLoginResult user = user();
        // The role name is stored before tutorial_complete runs, and that event is expected to
        // take its character, "Kiem", from these preferences rather than from the user.
        session().edit().putString("roleName", "Kiem").apply();
        EncryptedPreferences role = session();
        GMOFBEventTracking.trackAppOpen(fa);
        GMOFBEventTracking.trackLevel(fa, user, 7);
        GMOFBEventTracking.trackTutorialComplete(fa, role);
        GMOFBEventTracking.trackShareScreenFacebook(fa, user, "v1");
        GMOFBEventTracking.trackAppPurchase(fa, user, new JSONObject("{packageName:'p',productId:'g1',purchaseTime:1700000000000,purchaseState:0}"));
        // This receipt lacks purchaseTime, and the expected text has only one app_purchase line,
        // so this call is expected to log nothing.
        GMOFBEventTracking.trackAppPurchase(fa, user, new JSONObject("{packageName:'p',productId:'g1',purchaseState:0}"));
        GMOFBEventTracking.trackEventLogin(fa, "login_appota", "u1");
        GMOFBEventTracking.trackSignUp(fa);
        GMOFBEventTracking.trackNotificationOpen(fa, "t");
        GMOFBEventTracking.trackNotificationOpenLink(fa, "t", "x.vn");
        // Each of the five pages is expected to log one view event, in the order news, event, gc,
        // support, payment.
        for (int page : new int[]{2, 3, 4, 5, 9}) {
            GMOFBEventTracking.trackInfoView(fa, user, page);
        }
        GMOFBEventTracking.setUserProperty(fa, helper());
        GMOFBEventTracking.trackUpdateData(fa, "r", "s", true);
        // This helper is expected to log level as the number 8, while trackLevel above logs it as
        // the text '7'.
        GMOFBEventTracking.trackLevelUp(fa, "r", "s", 8);
        GMOFBEventTracking.trackLoginGame(fa, "r", "s");
        GMOFBEventTracking.trackReactMission(fa, "r", "s", "m");
        GMOFBEventTracking.trackJoinClan(fa, "r", "s", "c1");
        GMOFBEventTracking.trackPopup(fa, "n", "p");
        // rs and u2 each hold a shared parameter tail plus the "fb " prefix of the following line,
        // so the concatenation below still yields one line per event.
        String rs = " {'role_id':'r','server_id':'s'}\nfb ", u2 = " {'character':'u2'}\nfb ";
        assertEquals("fb app_open {'origin':'main_activity'}\n"
                + "fb level_up {'character':'u2','level':'7'}\n"
                + "fb tutorial_complete {'character':'Kiem'}\n"
                + "fb share_facebook {'character':'u2','value':'v1'}\n"
                + "fb app_purchase {'character':'u2','package_name':'p','product_id':'g1','purchase_state':'0','purchase_time':'1700000000000'}\n"
                + "fb login_appota {'character':'u1'}\n"
                + "fb sign_up {'sign_up_method':'normal'}\n"
                + "fb notification_open_normal {'title':'t'}\n"
                + "fb notification_open_link {'title':'t','url':'x.vn'}\n"
                + "fb open_news_view" + u2 + "open_event_view" + u2 + "open_gc_view" + u2 + "open_support_view" + u2
                + "open_payment_view" + u2
                + "download_additional_update_data {'is_download':true,'role_id':'r','server_id':'s'}\n"
                + "fb level_up {'level':8,'role_id':'r','server_id':'s'}\n"
                + "fb login_game" + rs
                + "react_mission {'mission_name':'m','role_id':'r','server_id':'s'}\n"
                + "fb join_clan {'clan_name':'c1','role_id':'r','server_id':'s'}\n"
                + "fb n {'type':'p'}\n", events());
        // setUserProperty is expected to set exactly one property, taken from the helper's cached
        // "u1".
        assertEquals("{setCustomerUserId=u1}", fa.userProperties.toString());
    }

    @Test
    public void appsFlyerEventsCarryTheirValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GamotaPreferencesHelper helper = helper();
        GMOAFEventTracking.startTracking(activity);
        GMOAFEventTracking.trackAppLaunch(activity);
        GMOAFEventTracking.trackLevel(7, activity);
        GMOAFEventTracking.trackEventLogin(activity, user(), helper);
        GMOAFEventTracking.setCustomerUserId(helper);
        // The device ID varies, so it is replaced by "DEVICE" before comparing; the login event
        // carries the user's "u2", while the customer ID set next comes from the helper.
        assertEquals("af startTracking {'devKey':'gameAppsFlyerKey'}\naf trackAppLaunch {'devKey':'gameAppsFlyerKey'}\n"
                + "af af_level_achieved {'af_level':7,'af_score':1}\n"
                + "af af_login {'af_customer_user_id':'u2','gmo_device_id':'DEVICE','username':'kiem'}\n",
                events().replace(helper.getDeviceId(), "DEVICE"));
        assertEquals("u1", AppsFlyerLib.getInstance().customerUserId);
        // Clearing the package's metadata removes the configured dev key, so startTracking is
        // expected to fall back to the placeholder key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        GMOAFEventTracking.startTracking(activity);
        assertEquals("af startTracking {'devKey':'YOUR_APPSFLYER_DEV_KEY'}\n", events());
    }
}
