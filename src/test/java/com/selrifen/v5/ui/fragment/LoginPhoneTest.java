/*
 * Exercises phone-number login against the test API server. That server logs each OTP it sends, so
 * a handler on the "ApiServer" logger collects "number code" pairs for the test to read. The
 * handler is added before and removed after each test. The tests cover a new number going through
 * OTP, registration and a user-info screen; a wrong OTP, a resend, and a known number going to
 * password login; and the API country list with name and digit search.
 */
package com.selrifen.v5.ui.fragment;

import static com.selrifen.v5.ui.fragment.LoginFragmentTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.obvifen.x3dgame.lib.PlatformHelper;
import com.selrifen.v5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginPhoneTest extends AppTest {
    private final List<String> sms = new ArrayList<>();
    private final Handler smsLog = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // matches() needs the whole message to fit, so every other log line from the server is
            // ignored.
            Matcher m = Pattern.compile("SMS to (\\S+): OTP (\\d+)").matcher(record.getMessage());
            if (m.matches()) {
                sms.add(m.group(1) + " " + m.group(2));
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void readSms() {
        // The logger is process-wide, so the handler is removed after each test; otherwise it
        // would keep filling the list of a finished test.
        Logger.getLogger("ApiServer").addHandler(smsLog);
    }

    @After
    public void stopSms() {
        Logger.getLogger("ApiServer").removeHandler(smsLog);
    }

    @Test
    public void newNumberGetsAnOtpRegistersAndLogsIn() throws Exception {
        startGame();
        Activity entry = openNext();
        click(entry, R.id.com_gamota_btn_login_phone);
        Activity phone = openNext();
        click(phone, R.id.com_gamota_btn_country_code);
        RecyclerView list = countries(openNext());
        // Position 1 of the unfiltered list is Thailand, so the code button changes to +66.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("+66", texts(phone.findViewById(R.id.com_gamota_btn_country_code)).trim());

        type(phone, R.id.com_gamota_edit_phone, "0812345678");
        click(phone, R.id.com_gamota_button_submit);
        await(() -> !sms.isEmpty());
        // The leading 0 of the local number is dropped and the country code put in front:
        // 0812345678 under +66 becomes +66812345678.
        assertEquals("+66812345678", sms.get(0).split(" ")[0]);
        Activity otp = next();
        assertTrue(texts(otp).contains("Mã OTP gửi đến số điện thoại +66812345678"));
        type(otp, R.id.com_gamota_edit_otp, sms.get(0).split(" ")[1]);
        click(otp, R.id.com_gamota_button_submit);
        Activity register = next();
        assertEquals("+66812345678", ((TextView) register.findViewById(R.id.com_gamota_edit_phone)).getText().toString());
        type(register, R.id.com_gamota_edit_password, "sen2024");
        type(register, R.id.com_gamota_edit_email, "sen@mail.vn");
        click(register, R.id.com_gamota_button_submit);
        await(() -> PlatformHelper.loginParams != null);
        assertEquals("login_phone", session().getString("loginType", ""));
        assertEquals("+66812345678", session().getString("userName", ""));
        Activity update = openNext();
        assertEquals("UserInfo", update.getIntent().getStringExtra("fragment"));
        // After a phone registration the user-info screen is opened with its close button hidden.
        assertFalse(update.findViewById(R.id.com_gamota_btnClose).isShown());
    }

    @Test
    public void wrongOtpShowsTheMessageResendSendsANewOneAndAKnownNumberAsksThePassword() throws Exception {
        Activity otp = screen("LoginPhoneOTPFragment", "phoneNumber", "+84912345678");
        click(otp, R.id.com_gamota_button_submit);
        assertEquals("OTP không được trống", String.valueOf(error(otp, R.id.com_gamota_edit_otp)));
        otp.findViewById(R.id.tvResendOTP).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Đã gửi mã OTP!"));
        assertTrue(sms.get(0).startsWith("+84912345678 "));
        String code = sms.get(0).split(" ")[1];
        // Chooses any code other than the one sent: 000001 if the real code happens to be 000000,
        // otherwise 000000.
        type(otp, R.id.com_gamota_edit_otp, code.equals("000000") ? "000001" : "000000");
        click(otp, R.id.com_gamota_button_submit);
        await(() -> "Mã OTP không đúng".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(otp.isFinishing());

        type(otp, R.id.com_gamota_edit_otp, code);
        click(otp, R.id.com_gamota_button_submit);
        Activity register = next();
        type(register, R.id.com_gamota_edit_password, "sen2024");
        type(register, R.id.com_gamota_edit_email, "sen@mail.vn");
        click(register, R.id.com_gamota_button_submit);
        await(() -> session().getBoolean("isLogin", false));
        // Removing the login flag and token logs out but keeps the account, so the same number is
        // now a known one.
        session().edit().remove("isLogin").remove("accessToken").apply();

        Activity phone = screen("LoginPhoneFragment");
        type(phone, R.id.com_gamota_edit_phone, "0912345678");
        click(phone, R.id.com_gamota_button_submit);
        // A number that already has an account goes to the password screen instead of an OTP.
        Activity password = next();
        assertEquals("LoginPhonePasswordFragment", password.getIntent().getStringExtra("fragment"));
        type(password, R.id.com_gamota_edit_password, "sen2025");
        click(password, R.id.com_gamota_button_submit);
        await(() -> "Sai tài khoản hoặc mật khẩu".equals(ShadowToast.getTextOfLatestToast()));
        type(password, R.id.com_gamota_edit_password, "sen2024");
        click(password, R.id.com_gamota_button_submit);
        await(() -> session().getBoolean("isLogin", false));
        assertEquals("+84912345678", session().getString("userName", ""));
        assertTrue(password.isFinishing());
    }

    @Test
    public void countriesComeFromTheApiAndAreSearchedByNameAndByDigits() throws Exception {
        Activity phone = screen("LoginPhoneFragment");
        click(phone, R.id.com_gamota_btn_country_code);
        Activity screen = openNext();
        RecyclerView list = countries(screen);
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(texts(list).startsWith("Việt Nam (+84)\n+84\n"));
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        // Running only the background half of the filter leaves the list unchanged; the adapter
        // changes only when results are published.
        filtering.invoke(((Filterable) list.getAdapter()).getFilter(), "LAN"); // the filter thread's work
        assertEquals(6, list.getAdapter().getItemCount());
        search(list, "LAN");
        assertEquals("Thái Lan (+66)\n+66\n", texts(list));
        search(list, "");
        assertEquals(6, list.getAdapter().getItemCount());
        // A digit query with a leading 0 keeps +856 and +855 and drops the other codes.
        search(list, "085");
        assertEquals("Lào (+856)\n+856\nCampuchia (+855)\n+855\n", texts(list));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("+855", texts(phone.findViewById(R.id.com_gamota_btn_country_code)).trim());
        assertTrue(screen.isFinishing());
    }

    private Activity next() throws Exception {
        // Server replies start the next screen later, so this waits for a launch carrying a
        // "fragment" extra before opening it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null && shadowOf(app).peekNextStartedActivity().hasExtra("fragment"));
        return openNext();
    }

    private static RecyclerView countries(Activity screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The countries arrive from the API after the screen opens, so the list is returned only
        // once it has items.
        await(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * Waits for the item count to change, so a query that leaves the count as it was would never
     * satisfy the wait.
     */
    private static void search(RecyclerView list, String query) throws Exception {
        int before = list.getAdapter().getItemCount();
        ((TextView) ((Activity) list.getContext()).findViewById(R.id.edtSearch)).setText(query);
        await(() -> list.getAdapter().getItemCount() != before);
    }
}
