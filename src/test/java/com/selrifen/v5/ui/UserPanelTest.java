/*
 * Exercises the user panel, the "UserAbout" screen. It checks that the game's PlatformSdk opens
 * the panel, that each tab shows its content and logs its own view event, and that tabs whose
 * module is unset show a toast. It also checks that the Entry and panel screens keep exactly one
 * fragment when recreated, and that logout asks first, tells the game, closes the open payment
 * screen and clears the session flag.
 */
package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.obvifen.platform.PlatformSdk;
import com.obvifen.x3dgame.lib.PlatformHelper;
import com.selrifen.v5.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UserPanelTest extends AppTest {

    @Test
    public void gameOpensThePanelAndTabsShowTheUserTopUpAndSupport() throws Exception {
        JSONObject user = loggedIn("nguoichoi1", "matkhau1");
        // The SDK instance is read out of the started game by reflection, so the panel is opened
        // the same way the game would open it.
        PlatformSdk sdk = ReflectionHelpers.getField(startGame(), "platformSdk");
        // Dropping the activities and events left over from game start means the next checks see
        // only what the panel does.
        shadowOf(app).clearNextStartedActivities();
        events();
        sdk._QdopenUserPanel();
        idle();
        BaseActivity panel = openNext();
        assertTrue(texts(panel).contains("Tài khoản: nguoichoi1\nEmail: nguoichoi1@mail.vn\nID: " + user.getString("user_id")));
        String viewed = events();
        // Each events() call must return only what was logged since the previous call, or the
        // user-info view would still show up after switching to the payment tab.
        assertTrue(viewed.contains("open_info_user_view") && !viewed.contains("open_payment_view"));
        click(panel, R.id.btnTabPayment);
        idle();
        viewed = events();
        assertTrue(viewed.contains("open_payment_view") && !viewed.contains("open_info_user_view"));
        GridView packages = panel.findViewById(R.id.packagesItem);
        // The package adapter is set once the data arrives, so the count is read only after the
        // wait; here it is 3 packages.
        await(() -> packages.getAdapter() != null);
        assertEquals(3, packages.getAdapter().getCount());
        click(panel, R.id.btnTabSupport);
        idle();
        assertTrue(texts(panel).contains("Gọi tổng đài"));
    }

    @Test
    public void modulesOpenOnlyWhenEnabledAndBackClosesOnTabs015() {
        // Indexed by tab: tabs 2, 3 and 4 need the News, Event and GC modules, which are unset, so
        // they toast and back does not close; tabs 0, 1 and 5 show no toast and back closes.
        String[] modules = {null, null, "News", "Event", "GC", null};
        for (int tab = 0; tab < 6; tab++) {
            ShadowToast.reset();
            BaseActivity panel = screen("UserAbout", "tabHostCurentItem", tab);
            assertEquals(modules[tab] == null ? null : "Module " + modules[tab] + " chưa được thiết lập!",
                    ShadowToast.getTextOfLatestToast());
            // (?s) lets the dot match newlines, so the whole multi-line text of the screen is
            // searched.
            assertFalse(texts(panel).matches("(?s).*(Tin tức|Sự kiện|GC).*"));
            panel.onBackPressed();
            assertEquals(modules[tab] == null, panel.isFinishing());
            // On tab 2, switching to the support tab makes back close the screen even though it
            // did not on the module tab.
            if (tab == 2) {
                click(panel, R.id.btnTabSupport);
                panel.onBackPressed();
                assertTrue(panel.isFinishing());
            }
        }
    }

    @Test
    public void entryAndPanelKeepTheirTabsInsideWhenRecreated() {
        for (String screen : new String[]{"Entry", "UserAbout"}) {
            ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class,
                    new Intent(app, BaseActivity.class).putExtra("fragment", screen)).setup();
            idle();
            String shown = texts(controller.get());
            controller.recreate();
            idle();
            // The screen name is the failure message, and exactly one fragment after recreate
            // means recreation does not stack a second copy on top.
            assertEquals(screen, 1, controller.get().getSupportFragmentManager().getFragments().size());
            assertEquals(screen, shown, texts(controller.get()));
        }
    }

    @Test
    public void logoutAsksThenReachesTheGameAndClosesThePayment() throws Exception {
        startGame();
        loggedIn("nguoichoi2", "matkhau2");
        // The payment screen is opened before the panel so that logout can be seen closing it too.
        BaseActivity payment = screen("UserPayment", "packageID", "");
        BaseActivity panel = screen("UserAbout");
        click(panel, R.id.btnLogout);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("Bạn có chắc muốn đăng xuất?"));
        // The negative button declines: the game gets no logout and the panel stays open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, PlatformHelper.logoutCount);
        assertFalse(panel.isFinishing());
        click(panel, R.id.btnLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, PlatformHelper.logoutCount);
        assertTrue(panel.isFinishing());
        assertTrue(payment.isFinishing());
        assertFalse(session().getBoolean("isLogin", false));
    }
}
