/*
 * Robolectric tests of the account update screen opened as "UserInfo", checked on screen and then
 * against the API and the stored session. One test submits a new email and password and expects
 * both to take effect. The other opens the screen forced and expects rejected submits to leave it
 * open.
 */
package com.selrifen.v5.ui.fragment;

import static com.selrifen.v5.ui.fragment.LoginFragmentTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.selrifen.v5.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UserForceUpdateFragmentTest extends AppTest {

    @Test
    public void emailAndPasswordChangeThroughTheApi() throws Exception {
        loggedIn("thuytien", "hoamai11");
        session().edit().putBoolean("shouldUpdateInfo", true).apply();
        Activity info = screen("UserInfo");
        assertEquals("thuytien@mail.vn", ((TextView) info.findViewById(R.id.com_gamota_edit_email)).getText().toString());
        assertTrue(info.findViewById(R.id.com_gamota_btnClose).isShown());
        update(info, "tien@mail.vn", "hoadao22", "hoadao22");
        // The submit is answered asynchronously, so the test waits for the screen to finish before
        // it reads the toast and queries the server.
        await(info::isFinishing);
        assertEquals("Cập nhật thông tin thành công", ShadowToast.getTextOfLatestToast());
        // Logging in again through the API shows that the server holds the new password and email,
        // not only the screen.
        JSONObject login = post("user/login", "username=thuytien&password=hoadao22");
        assertEquals("tien@mail.vn", login.getJSONObject("data").getString("email"));
        assertFalse(post("user/login", "username=thuytien&password=hoamai11").getBoolean("status"));
        assertEquals("tien@mail.vn", session().getString("userEmail", ""));
        assertFalse(session().getBoolean("shouldUpdateInfo", false));
    }

    @Test
    public void forcedFormHasNoCloseAndRefusalsKeepItOpen() throws Exception {
        loggedIn("thuytien", "hoamai11");
        Activity info = screen("UserInfo", "isForceUpdate", true);
        assertFalse(info.findViewById(R.id.com_gamota_btnClose).isShown());
        // The confirmation differs from the password by one character, so the form reports the
        // error on the confirmation field.
        update(info, "tien@mail.vn", "hoadao22", "hoadao23");
        assertEquals("Mật khẩu xác nhận không khớp", String.valueOf(error(info, R.id.com_gamota_editConfirmPassword)));
        // With a stored token that the API refuses, the second submit, which is otherwise valid,
        // fails with the invalid-session toast.
        session().edit().putString("accessToken", "het-han").apply();
        update(info, "tien@mail.vn", "hoadao22", "hoadao22");
        await(() -> "Phiên đăng nhập không hợp lệ".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(info.isFinishing());
        // The old password still logs in, so neither submit changed the account.
        assertTrue(post("user/login", "username=thuytien&password=hoamai11").getBoolean("status"));
    }

    private static void update(Activity info, String email, String password, String confirm) {
        type(info, R.id.com_gamota_edit_email, email);
        type(info, R.id.com_gamota_editPassword, password);
        type(info, R.id.com_gamota_editConfirmPassword, confirm);
        click(info, R.id.com_gamota_button_submit);
    }
}
