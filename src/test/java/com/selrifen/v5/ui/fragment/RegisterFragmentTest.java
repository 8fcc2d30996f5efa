/*
 * Exercises the register form on the entry screen. A valid form registers the account through the
 * server, logs in as "login_appota", logs a Firebase sign_up event and closes the screen. Each
 * broken rule puts its message on its own field and sends nothing to the server. A name the server
 * already holds leaves the form open with the server's message as a toast.
 */
package com.selrifen.v5.ui.fragment;

import static com.selrifen.v5.ui.fragment.LoginFragmentTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.obvifen.x3dgame.lib.PlatformHelper;
import com.selrifen.v5.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterFragmentTest extends AppTest {
    private static final int USER = R.id.com_gamota_edit_username, PASS = R.id.com_gamota_editPassword,
            CONFIRM = R.id.com_gamota_editConfirmPassword, EMAIL = R.id.com_gamota_edit_email;

    @Test
    public void registerLogsInAndReachesTheGame() throws Exception {
        startGame();
        Activity entry = openNext();
        // Clicking btnTabPayment moves the entry screen to the page that holds the register form.
        click(entry, R.id.btnTabPayment);
        idle();
        fill(entry, "minhtuan", "rong2024", "rong2024", "tuan@mail.vn");
        click(entry, R.id.com_gamota_btn_register);
        await(() -> PlatformHelper.loginParams != null);
        assertEquals("login_appota", session().getString("loginType", ""));
        assertTrue(FirebaseAnalytics.getInstance(app).events.stream().anyMatch(e -> e.first.equals("sign_up")));
        assertTrue(post("user/login", "username=minhtuan&password=rong2024").getBoolean("status"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void eachRuleStopsAtItsFieldAndAServerRefusalShowsItsMessage() throws Exception {
        // viewPagerCurentItem 1 opens the entry screen straight on the register page.
        Activity entry = screen("Entry", "viewPagerCurentItem", 1);
        // Each row gives user, password, confirm, email, the field expected to carry the error and
        // its message. Earlier fields in a row are valid, so the named rule is the first to fail:
        // "minht" has 5 characters, while "minhtuan12345678" has 16 and passes.
        Object[][] cases = {
                {"minht", "rong2024", "rong2024", "tuan@mail.vn", USER, "Tên đăng nhập phải có từ 6 đến 16 ký tự"},
                {"minhtuan12345678", "rong5", "rong5", "tuan@mail.vn", PASS, "Mật khẩu phải có ít nhất 6 ký tự"},
                {"minhtu", "rong 2024", "rong 2024", "tuan@mail.vn", PASS, "Mật khẩu không được chứa khoảng trắng"},
                {"minhtu", "rong20", "rong20", "", EMAIL, "Email không được trống"},
                {"minhtu", "rong20", "rong20", "tuan@mail", EMAIL, "Email không hợp lệ"},
                {"minhtu", "rong20", "rong21", "tuan@mail.vn", CONFIRM, "Mật khẩu xác nhận không khớp"}};
        for (Object[] c : cases) {
            // Clears every field error first so an error left by the previous row cannot satisfy
            // this row's assertion.
            for (int id : new int[]{USER, PASS, CONFIRM, EMAIL}) {
                ((android.widget.TextView) entry.findViewById(id)).setError(null);
            }
            fill(entry, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
            click(entry, R.id.com_gamota_btn_register);
            assertEquals(c[5], String.valueOf(error(entry, (Integer) c[4])));
        }
        idle();
        // No toast and no account for minhtu show that none of the rejected forms reached the
        // server.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(post("user/login", "username=minhtu&password=rong20").getBoolean("status"));

        // The name is taken through the API with another password, so the valid form is refused by
        // the server rather than by local rules.
        post("user/register", "username=minhtu&password=khac99&email=a@mail.vn");
        fill(entry, "minhtu", "rong20", "rong20", "tuan@mail.vn");
        click(entry, R.id.com_gamota_btn_register);
        await(() -> "Tên đăng nhập đã tồn tại".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(entry.isFinishing());
    }

    private static void fill(Activity a, String user, String pass, String confirm, String email) {
        type(a, USER, user);
        type(a, PASS, pass);
        type(a, CONFIRM, confirm);
        type(a, EMAIL, email);
    }
}
