/*
 * Checks the first start of GameActivity. It reports AppsFlyer's startTracking and Firebase's
 * APP_OPEN first, then starts a ConfirmDialog about storage and the Entry login screen. openNext
 * returns the latest start first, so the login is checked before the dialog that was started
 * before it.
 */
package com.lanrivex.kiemthanfinalfantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvifen.lib.ConfirmDialog;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;

public class GameActivityTest extends AppTest {

    @Test
    public void startConfiguresTheSdkExplainsStorageAndOpensTheLogin() {
        startGame();
        assertEquals("startTracking", AppsFlyerLib.getInstance().events.get(0).first);
        assertEquals(FirebaseAnalytics.Event.APP_OPEN, FirebaseAnalytics.getInstance(app).events.get(0).first);
        Activity login = openNext();
        assertTrue(login instanceof BaseActivity);
        assertEquals("Entry", login.getIntent().getStringExtra("fragment"));
        // The login text is in Vietnamese, the default language that startHost sets.
        assertTrue(texts(login).contains("Đăng nhập bằng số điện thoại"));
        Activity explain = openNext();
        assertTrue(explain instanceof ConfirmDialog);
        assertTrue(texts(explain).contains("Quyền lưu trữ"));
    }
}
