/*
 * Exercises the share screen, which is opened as "NoFragment" with a "filePath" extra. With enough
 * RAM, it starts the Facebook share dialog for a result, and that result decides which game
 * callbacks fire before the screen closes. With too little RAM, it shows a toast and starts
 * nothing. ram must run before the screen is built, because the memory check happens as the screen
 * starts, and photo gives it a real PNG to share.
 */
package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.share.widget.ShareDialog;
import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.selrifen.v5.model.GMOUserLoginResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ShareTest extends AppTest {

    /**
     * Writes an 8x8 PNG to the same cache file on each call, so every share in a test points at
     * one freshly overwritten path.
     */
    private String photo() throws Exception {
        File file = new File(app.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private void ram(int mb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // The long literal keeps the product out of int range: 2048 * 1024 * 1024 is 2147483648,
        // one more than Integer.MAX_VALUE, so an int product would wrap negative.
        info.totalMem = mb * 1024L * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** Shares the photo and gives the share dialog's result; returns the share screen. */
    private BaseActivity share(int resultCode, Intent result) throws Exception {
        // Checks that the screen launched the send intent under ShareDialog's request code and is
        // still open, and only then feeds the dialog's answer back through receiveResult.
        BaseActivity screen = screen("NoFragment", "filePath", photo());
        IntentForResult dialog = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ShareDialog.REQUEST_CODE, dialog.requestCode);
        assertEquals(Intent.ACTION_SEND, dialog.intent.getAction());
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(dialog.intent, resultCode, result);
        return screen;
    }

    @Test
    public void sharedPhotoReachesTheGameAndCloses() throws Exception {
        ram(2048);
        String userId = loggedIn("chiase01", "matkhau1").getString("user_id");
        // Callbacks arrive as pairs in this list: the callback name first, then the logged-in
        // user's result object.
        List<Object> calls = recordCallbacks();
        assertTrue(share(Activity.RESULT_OK, null).isFinishing());
        assertEquals("onShareFacebookSuccess", calls.get(0));
        assertEquals(userId, ((GMOUserLoginResult) calls.get(1)).getUserId());
    }

    @Test
    public void tooLittleRamShowsTheToastAndSharesNothing() throws Exception {
        // 1000 MB is below the screen's memory threshold and 2048 MB is above it.
        ram(1000);
        BaseActivity screen = screen("NoFragment", "filePath", photo());
        assertEquals("Device bạn đang thiếu RAM!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void everyOutcomeClosesAndOnlyALoggedInUserIsReported() throws Exception {
        ram(2048);
        loggedIn("chiase02", "matkhau2");
        List<Object> calls = recordCallbacks();
        // A cancel that carries ShareDialog's error extra counts as a failure and reports the
        // logged-in user.
        assertTrue(share(Activity.RESULT_CANCELED, new Intent().putExtra(ShareDialog.EXTRA_ERROR, "offline")).isFinishing());
        assertEquals("onShareFacebookFail", calls.remove(0));
        assertTrue(calls.remove(0) instanceof GMOUserLoginResult);
        // A plain cancel with no error extra adds nothing to the list, as the empty check below
        // shows.
        assertTrue(share(Activity.RESULT_CANCELED, null).isFinishing());
        // Clearing isLogin in the session logs the user out, so even a successful share reports
        // nothing, yet the screen still closes.
        session().edit().putBoolean("isLogin", false).apply();
        assertTrue(share(Activity.RESULT_OK, null).isFinishing());
        assertTrue(calls.isEmpty());
    }
}
