/*
 * Exercises the four alert screens, which take a JSON payload in "jsonStringData" and an
 * "actionType". The tests cover native title, content and buttons; back and OK behaviour by action
 * type and button flags; web views loading their URL at the popup size; image alerts routing taps
 * by openType; and the "not show today" box storing its flag and time under the alert id.
 */
package com.selrifen.v5.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.selrifen.v5.R;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

public class AlertTest extends AppTest {

    private BaseActivity alert(String fragment, String actionType, String json) {
        // htmlData is always empty here, so each screen is driven by the JSON alone.
        return screen(fragment, "jsonStringData", json, "actionType", actionType, "htmlData", "");
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String url(String path) {
        // Builds a URL on the API base address from resources, so pages and images come from the
        // test server.
        return app.getString(R.string.gamota_api_url) + path;
    }

    /** Ticks the not-show-today box: flag and time are stored under the alert id and the alert closes. */
    private void notToday(BaseActivity a, String id) {
        // Seconds since the epoch, which is the unit the stored time is compared in.
        int now = (int) (System.currentTimeMillis() / 1000);
        ((CheckBox) a.findViewById(R.id.com_gamota_checkbox_show_today)).setChecked(true);
        SharedPreferences prefs = app.getSharedPreferences("gamota_preferences", 0);
        assertTrue(prefs.getBoolean("isNotShowToday_" + id, false));
        int time = prefs.getInt("timeNotShowToday_" + id, 0);
        // The stored time may trail the tick by up to 2 seconds: with now = 1000, values 1000 to
        // 1002 pass.
        assertTrue(time >= now && time - now < 3);
        assertTrue(a.isFinishing());
    }

    /** Picasso hands its results over by a delayed message on its own thread: the clock must move on. */
    private static void awaitImage(Callable<Boolean> done) throws Exception {
        await(() -> {
            // Each poll moves the main looper's clock 100 ms, letting the delayed delivery run
            // before the condition is read again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.call();
        });
    }

    private static String loaded(BaseActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void nativeAlertShowsContentOkOpensItsLinkAndCloses() {
        String json = "{alertID:'n1',isNotShowToday:true,native:{title:'Bảo trì',content:'Máy chủ bảo trì lúc 10h',"
                + "url:'http://localhost/tin',button:{ok:1,cancel:1}}}";
        BaseActivity a = alert("Alert", "popup", json);
        // With ok:1 and cancel:1 both buttons appear, and isNotShowToday:true adds the checkbox
        // line between the content and the buttons.
        assertEquals("Bảo trì\nMáy chủ bảo trì lúc 10h\nKhông hiện lại hôm nay\nOK\nHủy\n", texts(a));
        click(a, R.id.dialogButtonOK);
        // OK opens the alert's url in a browser view intent and closes the alert.
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/tin", browser.getDataString());
        assertTrue(a.isFinishing());
        BaseActivity b = alert("Alert", "popup", json);
        click(b, R.id.dialogButtonCancel);
        assertTrue(b.isFinishing());
        notToday(alert("Alert", "popup", json), "n1");
    }

    @Test
    public void backClosesAlertOnlyAsItsButtonsAllow() {
        // Each row is action type, button flags and whether back finishes the screen. The
        // assertion message joins the first two so a failure names its row.
        String[][] cases = {{"popup", "{ok:0,cancel:0}", "false"}, {"popup", "{ok:1,cancel:0}", "true"},
                {"popup", "{ok:1}", "true"}, {"check-update", "{ok:1}", "false"}, {"check-update", "{cancel:0}", "true"}};
        for (String[] c : cases) {
            BaseActivity a = alert("Alert", c[0], "{native:{title:'T',content:'C',button:" + c[1] + "}}");
            a.onBackPressed();
            assertEquals(c[0] + c[1], Boolean.parseBoolean(c[2]), a.isFinishing());
        }
        BaseActivity update = alert("Alert", "check-update",
                "{native:{title:'T',content:'C',url:'market://details?id=x',button:{ok:1,cancel:0}}}");
        // A check-update alert with cancel:0 hides Cancel, and its OK opens the market link but
        // leaves the screen open.
        assertEquals(View.GONE, update.findViewById(R.id.dialogButtonCancel).getVisibility());
        click(update, R.id.dialogButtonOK);
        assertEquals("market://details?id=x", next().getDataString());
        assertFalse(update.isFinishing());
        // A web view alert with an empty payload still closes on back.
        BaseActivity web = alert("WebViewAlert", "popup", "{}");
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void webViewAlertsLoadTheirPageInTheirPopupSize() {
        String page = url("page/event");
        BaseActivity w = alert("WebViewAlert", "popup", "{alertID:'w1',isNotShowToday:true,webview:{title:'Sự kiện',url:'" + page + "'}}");
        assertEquals("Sự kiện", ((Button) w.findViewById(R.id.btnBack)).getText().toString());
        assertEquals(page, loaded(w));
        notToday(w, "w1");
        // The popupSize of 400 by 300 is applied unchanged as the fullscreen alert's window width
        // and height.
        String full = "{alertID:'f1',isNotShowToday:true,fullscreen:{url:'" + page + "'},popupSize:{width:400,height:300}}";
        BaseActivity f = alert("FullscreenWebViewAlert", "popup", full);
        assertEquals(page, loaded(f));
        WindowManager.LayoutParams size = f.getWindow().getAttributes();
        assertEquals(400, size.width);
        assertEquals(300, size.height);
        notToday(f, "f1");
        // The close button finishes every alert type, even with an empty payload.
        for (String fragment : new String[]{"Alert", "WebViewAlert", "FullscreenWebViewAlert", "AlertImage"}) {
            BaseActivity a = alert(fragment, "popup", "{}");
            click(a, R.id.com_gamota_btnClose);
            assertTrue(fragment, a.isFinishing());
        }
    }

    @Test
    public void imageAlertShowsTheImageAndTapsOpenByType() throws Exception {
        startGame();
        // The image object is left open so each case can append its openType and close the braces.
        String image = "{url:'" + url("image/3366cc.png") + "',openType:";
        BaseActivity a = alert("AlertImage", "popup",
                "{alertID:'i1',isNotShowToday:true,image:" + image + "'link',openLink:'http://localhost/km'},popupSize:{width:900,height:300}}");
        awaitImage(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) a.findViewById(R.id.banner)).getDrawable());
        // Despite the 900 by 300 popupSize, the image alert's window takes the full display width
        // and height.
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, a.getWindow().getAttributes().width);
        assertEquals(a.getResources().getDisplayMetrics().heightPixels, a.getWindow().getAttributes().height);
        // Clears launches made while the game and the image loaded, so the next reads see only the
        // banner taps.
        shadowOf(app).clearNextStartedActivities();
        click(a, R.id.banner);
        click(a, R.id.banner);
        assertEquals("http://localhost/km", next().getDataString());
        assertNull("a second tap within a second is dropped", next());
        assertTrue(a.isFinishing());
        // Pairs of openType and expected panel tab: gc opens tab 4, ne tab 2 and ev tab 3, the
        // same tabs the user panel uses for GC, News and Event.
        for (String[] tab : new String[][]{{"gc", "4"}, {"ne", "2"}, {"ev", "3"}}) {
            BaseActivity b = alert("AlertImage", "popup", "{image:" + image + "'" + tab[0] + "'}}");
            click(b, R.id.banner);
            Intent panel = next();
            assertEquals("UserAbout", panel.getStringExtra("fragment"));
            assertEquals(Integer.parseInt(tab[1]), panel.getIntExtra("tabHostCurentItem", -1));
            assertTrue(b.isFinishing());
        }
        notToday(alert("AlertImage", "popup", "{alertID:'i2',isNotShowToday:true,image:" + image + "'link'}}"), "i2");
        // The image path does not exist on the server, so the alert finishes once loading fails.
        BaseActivity broken = alert("AlertImage", "popup", "{image:{url:'" + url("image/none.png") + "'}}");
        awaitImage(broken::isFinishing);
    }
}
