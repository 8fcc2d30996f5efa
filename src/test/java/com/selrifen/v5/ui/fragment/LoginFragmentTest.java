/*
 * Exercises username and password login from the game's entry screen. Empty fields set an error on
 * their own field. A wrong password shows a toast and gives the game no login. The right one
 * passes the access token and user id to PlatformHelper, greets the user, sets the user id in
 * AppsFlyer and Firebase, and closes the screen, while onCloseLoginView waits until the screen is
 * destroyed. A kept session logs in at the next game start without opening any fragment screen.
 */
package com.selrifen.v5.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.lanrivex.kiemthanfinalfantasy.GameActivity;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvifen.x3dgame.lib.PlatformHelper;
import com.selrifen.v5.R;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class LoginFragmentTest extends AppTest {

    @Test
    public void loginReachesTheGameAndItsButtonOpensTheUserPanel() throws Exception {
        GameActivity game = startGame();
        List<Object> calls = recordCallbacks();
        ActivityController<BaseActivity> login = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        idle();
        Activity entry = login.get();
        click(entry, R.id.com_gamota_btn_login);
        assertEquals("Tên đăng nhập không được trống", error(entry, R.id.com_gamota_edit_username));
        type(entry, R.id.com_gamota_edit_username, "lanhuong");
        click(entry, R.id.com_gamota_btn_login);
        assertEquals("Mật khẩu không được trống", error(entry, R.id.com_gamota_edit_password));

        // Registers through the API so the account exists before the form is used.
        post("user/register", "username=lanhuong&password=hoasen88&email=lan@mail.vn");
        type(entry, R.id.com_gamota_edit_password, "hoasen89");
        click(entry, R.id.com_gamota_btn_login);
        // The password differs from the registered one by one digit.
        await(() -> "Sai tài khoản hoặc mật khẩu".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(PlatformHelper.loginParams);

        type(entry, R.id.com_gamota_edit_password, "hoasen88");
        click(entry, R.id.com_gamota_btn_login);
        await(() -> PlatformHelper.loginParams != null);
        // Logs in through the API only to learn the user id the server gave the account.
        String id = post("user/login", "username=lanhuong&password=hoasen88").getJSONObject("data").getString("user_id");
        assertEquals(1, PlatformHelper.loginState);
        // loginParams alternates key and value: token under "accessToken", then id under "userID".
        assertArrayEquals(new String[]{"accessToken", session().getString("accessToken", ""), "userID", id},
                PlatformHelper.loginParams);
        assertTrue(entry.isFinishing());
        assertEquals("Xin chào lanhuong!", ShadowToast.getTextOfLatestToast());
        assertEquals(id, AppsFlyerLib.getInstance().customerUserId);
        assertTrue(events().contains("af af_login {'af_customer_user_id':'" + id + "',"));
        assertEquals("{setCustomerUserId=" + id + "}", FirebaseAnalytics.getInstance(app).userProperties.toString());
        assertFalse(calls.contains("onCloseLoginView"));
        // Finishing alone does not fire onCloseLoginView; it fires only once the entry activity is
        // destroyed.
        login.pause().stop().destroy();
        assertTrue(calls.contains("onCloseLoginView"));

        ArrayList<View> button = new ArrayList<>();
        // The game's account button is found by its visible text, and opening it leads to the user
        // panel.
        game.getWindow().getDecorView().findViewsWithText(button, "Tài khoản", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        Activity panel = openNext();
        assertEquals("UserAbout", panel.getIntent().getStringExtra("fragment"));
        assertTrue(texts(panel).contains("lan@mail.vn"));
    }

    @Test
    public void keptSessionLogsInAtTheNextStartWithNoScreen() throws Exception {
        String id = loggedIn("lanhuong", "hoasen88").getString("user_id");
        startGame();
        // Index 2 holds the "userID" key and index 3 its value, the same layout as an interactive
        // login.
        assertEquals("userID", PlatformHelper.loginParams[2]);
        assertEquals(id, PlatformHelper.loginParams[3]);
        // Drains every started activity; none may carry a "fragment" extra, so no login screen
        // opened.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(next.getStringExtra("fragment"));
        }
    }

    /**
     * Shared with the other login tests to read the validation error set on a text field.
     */
    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }
}
