/*
 * Drives the tabs of the Entry screen. The forgot-password tab loads its support page, and the
 * language tab reopens the screen in English. The support tab covers a call dialog, a chat link
 * that falls back to a plain view intent when no custom-tabs browser is resolvable, a support page
 * carrying the logged-in user's IDs, and the fan page. Started activities are taken from the
 * application shadow one at a time, in the order the clicks started them.
 */
package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.selrifen.v5.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EntryTabsTest extends AppTest {

    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void forgotPasswordTabShowsItsPage() {
        BaseActivity entry = screen("Entry");
        click(entry, R.id.btnTabForgotPassword);
        idle();
        assertEquals(app.getString(R.string.gamota_support_forgot_password), loadedUrl(entry));
        assertEquals("Quên mật khẩu", ((Button) entry.findViewById(R.id.btnBack)).getText().toString());
    }

    @Test
    public void supportTabCallsChatsAndOpensPagesWithTheUsersIds() throws Exception {
        JSONObject user = loggedIn("hotro01", "matkhau1");
        // viewPagerCurentItem 3 opens the screen on the support tab.
        BaseActivity entry = screen("Entry", "viewPagerCurentItem", 3);
        click(entry, R.id.com_gamota_call);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Gọi tổng đài 1900 6868"));

        String chat = app.getString(R.string.gamota_support_messenger);
        // No browser is resolvable yet, so chat is expected to fall back to a plain ACTION_VIEW on
        // the messenger URL.
        click(entry, R.id.com_gamota_chat);
        Intent fallback = nextStarted();
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals(chat, fallback.getDataString());
        ResolveInfo browser = new ResolveInfo(), tabs = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "org.browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.browser"), tabs);
        click(entry, R.id.com_gamota_chat);
        Intent tab = nextStarted();
        assertEquals("org.browser", tab.getPackage());
        assertEquals(chat, tab.getDataString());

        // The support page's URL query is expected to carry the user_id from the login response
        // and the username, and the page's text to start with its "Hỗ trợ" title.
        click(entry, R.id.com_gamota_support);
        BaseActivity page = openNext();
        Uri url = Uri.parse(loadedUrl(page));
        assertEquals(user.getString("user_id"), url.getQueryParameter("user_id"));
        assertEquals("hotro01", url.getQueryParameter("username"));
        assertTrue(texts(page).startsWith("Hỗ trợ\n"));

        click(entry, R.id.com_gamota_fan_page);
        Intent fanpage = nextStarted();
        assertEquals(Intent.ACTION_VIEW, fanpage.getAction());
        assertEquals(app.getString(R.string.gamota_support_fanpage), fanpage.getDataString());
    }

    @Test
    public void languageTabSwitchesTheScreenToEnglish() {
        BaseActivity entry = screen("Entry");
        click(entry, R.id.btnTabLanguage);
        idle();
        // Choosing English is expected to finish this screen and start a new one whose labels read
        // in English from the top.
        click(entry, R.id.com_gamota_btn_english);
        assertTrue(entry.isFinishing());
        String shown = texts(openNext());
        assertTrue(shown, shown.startsWith("Log in\nRegister\nForgot password\nSupport\nLanguage\nVietnamese\nEnglish\n"));
    }
}
