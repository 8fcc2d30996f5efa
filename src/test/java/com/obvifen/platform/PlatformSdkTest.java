/*
 * Tests the PlatformSdk instance that GameActivity holds in its platformSdk field, calling it as
 * the game engine would. It covers role info and statistics turning into analytics events, login
 * state and logout reaching PlatformHelper, the rating dialog, the app id and the notification
 * setting. startTheGame starts the game and then drains events(), so each test sees only the
 * events it caused itself.
 */
package com.obvifen.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.obvifen.x3dgame.lib.PlatformHelper;
import com.selrifen.v5.libs.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Map;

public class PlatformSdkTest extends AppTest {
    /**
     * Single-quoted JSON, which org.json parses; %s takes the role level.
     */
    private static final String ROLE = "{'server_name':'S4','role_name':'Kiem','platform_id':'9','server_id':'4',"
            + "'role_create_time':'1700000000','role_id':'78','plat_user_name':'kiem','role_level':'%s'}";
    private PlatformSdk sdk;

    @Before
    public void startTheGame() {
        sdk = ReflectionHelpers.getField(startGame(), "platformSdk");
        events();
    }

    @Test
    public void userInfoStoresTheRoleAndReportsEnterServerOncePerSession() {
        // The first call in a session reports login_game with the role and server ids; with an
        // empty server name, serverName is stored as the server id followed by 服.
        sdk._QdsetUserInfo(1, 3, 77, "9", "kiem", "", "Kiem", 5, "");
        assertEquals("fb login_game {'role_id':'77','server_id':'3'}\n", events());
        assertEquals("Kiem 3服", session().getString("roleName", "") + " " + session().getString("serverName", ""));
        // A second call in the same session reports nothing, even with a new server name and
        // level.
        sdk._QdsetUserInfo(1, 3, 77, "9", "kiem", "S3", "Kiem", 6, "");
        assertEquals("", events());
        // After the logout the session starts over, so the same call reports again.
        EventBus.getDefault().post(true, "EventLogout"); // the user panel's logout
        assertEquals(1, PlatformHelper.logoutCount);
        sdk._QdsetUserInfo(1, 3, 77, "9", "kiem", "S3", "Kiem", 6, "");
        assertEquals("fb login_game {'role_id':'77','server_id':'3'}\n", events());
    }

    @Test
    public void statisticsReportByKey() {
        // Before any user info is set, a statistic reports nothing.
        sdk._QdSendStatistic("roleLevel", String.format(ROLE, "1"));
        assertEquals("", events());
        sdk._QdsetUserInfo(1, 3, 77, "9", "kiem", "S3", "Kiem", 1, "");
        events();
        sdk._QdSendStatistic("roleLevel", String.format(ROLE, "1"));
        // The ids come from the JSON (78 and 4), not from setUserInfo (77 and 3).
        assertEquals("fb login_game {'role_id':'78','server_id':'4'}\n", events());
        sdk._QdSendStatistic("roleLevel", String.format(ROLE, "12"));
        // Level 12 also produces AppsFlyer's level event, with af_score 1.
        assertEquals("fb level_up {'level':12,'role_id':'78','server_id':'4'}\n"
                + "af af_level_achieved {'af_level':12,'af_score':1}\n", events());
        // From here on, none of the calls reports an event, as the empty events() at the end
        // shows; they only update the stored role fields.
        sdk._QdSendStatistic("roleCreateTime", "1700000099");
        sdk._QdSendStatistic("enterGame", "{'servername':'S5','rolename':'Kiem','serverid':'5','roleid':'79','userid':'9'}");
        sdk._QdSendStatistic("customEvent", "{'stage':3}");
        // roleLevels is not roleLevel, so rid stays 79 from enterGame.
        sdk._QdSendStatistic("roleLevels", String.format(ROLE, "13"));
        Map<String, Object> role = ReflectionHelpers.getField(sdk, "userInfoMap");
        assertEquals("1700000099 5 79 9", role.get("roleCTime") + " " + role.get("sid") + " " + role.get("rid") + " " + role.get("uid"));
        sdk._QdSendStatistic("roleLevel", String.format(ROLE, "14").replace("'role_id':'78',", ""));
        assertEquals("", events());
    }

    @Test
    public void logoutFromTheGameReachesTheGameBridge() throws Exception {
        loggedIn("chienbinh1", "secret1");
        // 0 means logged out: the kept session does not count until openLogin runs.
        assertEquals(0, sdk._QdgetLoginState(""));
        sdk._QdopenLogin(); // the kept session logs in
        idle();
        assertEquals(1, sdk._QdgetLoginState(""));
        sdk._Qdlogout("");
        idle();
        assertEquals(0, sdk._QdgetLoginState(""));
        assertEquals(1, PlatformHelper.logoutCount);
        assertFalse(session().getBoolean("isLogin", false));
    }

    @Test
    public void ratingOpensTheStorePageAndReachesTheGame() throws Exception {
        Thread engine = new Thread(sdk::_QdRatingAndReview); // the engine calls from its own thread
        engine.start();
        // The dialog appears only once the main looper runs what the engine thread posted.
        engine.join();
        idle();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(rating.getWindow().getDecorView()).contains("Đánh giá game"));
        // The game is told of the rating only after the positive button is clicked.
        assertEquals(0, PlatformHelper.ratingCount);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.lanrivex.kiemthanfinalfantasy", store.getAction() + " " + store.getData());
        assertEquals(1, PlatformHelper.ratingCount);
    }

    @Test
    public void appIdAndNotificationState() throws Exception {
        assertEquals("10025", sdk._QdgetPlatformAppId());
        // The real static service is kept and restored in finally, so later tests get it back.
        Object kept = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        Class<?> service = Class.forName("android.app.INotificationManager");
        try {
            // The SDK returns the setting as the string "true" or "false".
            for (String enabled : new String[]{"true", "false"}) {
                // The system's notification service, with the setting for this app only.
                ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(service.getClassLoader(),
                        new Class<?>[]{service}, (proxy, method, args) -> method.getName().equals("areNotificationsEnabledForPackage")
                                && args[0].equals(app.getPackageName()) && args[1].equals(app.getApplicationInfo().uid) && enabled.equals("true")));
                // The proxy answers true only for this package and uid when enabled is "true"; it
                // answers false for every other method.
                assertEquals(enabled, sdk._QdCheckNotification());
            }
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", kept);
        }
    }
}
