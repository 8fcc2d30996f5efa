/*
 * Walks the storage and camera permission flow that GameActivity runs on start. A ConfirmDialog
 * explains each permission, GameActivity then requests it with a fixed request code, and answer()
 * replies through onRequestPermissionsResult. Progress is kept in the PermissionDialog shared
 * preferences: a granted permission is stored as NO under its name, count_items goes down on each
 * run of the flow (3 after the first start, 0 after the fourth), and all_items becomes NO after a
 * signed agree. started() empties Robolectric's started-activity queue, so tests call it to clear
 * out earlier starts before each check.
 */
package com.obvifen.lib;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.lanrivex.kiemthanfinalfantasy.GameActivity;
import com.lanrivex.kiemthanfinalfantasy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PermissionFlowTest extends AppTest {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE",
            READ = "android.permission.READ_EXTERNAL_STORAGE", CAMERA = "android.permission.CAMERA";

    @Test
    public void grantingEachRequestWalksWriteReadCameraStoresNoAndAsksNoMore() {
        GameActivity game = startGame();
        // The explanation dialog was started before the login screen.
        assertEquals(Arrays.asList("ConfirmDialog", "BaseActivity"), started());
        confirm("Quyền lưu trữ");
        answer(game, WRITE, 14, true);
        // The read permission is asked right after write with no new dialog, while the camera
        // permission gets its own explanation.
        assertEquals(0, started().size());
        answer(game, READ, 15, true);
        assertEquals(singletonList("ConfirmDialog"), started());
        confirm("Quyền máy ảnh");
        answer(game, CAMERA, 11, true);
        for (String permission : new String[]{WRITE, READ, CAMERA}) {
            // substring(8) drops "android.", so the key is, for example, "permission.CAMERA".
            assertEquals("NO", prefs().getString(permission.substring(8), ""));
        }
        assertEquals(0, started().size());
        // On a second start with all three permissions stored, only the login opens and no
        // permission is requested.
        game = startGame();
        assertEquals(singletonList("BaseActivity"), started());
        assertNull(shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void denialPromptsForSettingsAndInitRunsAgainOnResume() {
        // Kept as a controller so the test can pause and resume the same activity.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        idle();
        // Empties the starts made during setup, so prompt() sees only the ChoiceDialog.
        started();
        confirm("Quyền lưu trữ");
        answer(game.get(), WRITE, 14, false);
        Activity prompt = prompt();
        assertTrue(texts(prompt).contains("Bạn đã từ chối quyền"));
        // On the first start the prompt hides the sign option.
        assertEquals(View.GONE, prompt.findViewById(R.id.x3d_sign_layout).getVisibility());
        click(prompt, R.id.x3d_agree_btn);
        // The settings intent has no component, so started() reports its action and data: the
        // app's details page.
        assertEquals(singletonList("android.settings.APPLICATION_DETAILS_SETTINGS package:" + app.getPackageName()), started());
        assertEquals("3", prefs().getString("count_items", ""));
        // Returning from settings runs the flow again: the count drops to 2 and a new explanation
        // opens.
        game.pause().resume();
        idle();
        assertEquals("2", prefs().getString("count_items", ""));
        assertEquals(singletonList("ConfirmDialog"), started());
    }

    @Test
    public void fourthStartOffersTheSignAndASignedAgreeStopsLaterPrompts() {
        // Three earlier starts bring count_items to 0 on the fourth.
        for (int i = 0; i < 3; i++) {
            startGame();
        }
        GameActivity game = startGame();
        assertEquals("0", prefs().getString("count_items", ""));
        started();
        confirm("Quyền lưu trữ");
        answer(game, WRITE, 14, false);
        Activity prompt = prompt();
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.x3d_sign_layout).getVisibility());
        // Ticking the sign choice before agreeing stores all_items as NO, and after that a start
        // requests nothing.
        click(prompt, R.id.x3d_choice_sign);
        click(prompt, R.id.x3d_agree_btn);
        assertEquals("NO", prefs().getString("all_items", ""));
        started();
        game = startGame();
        assertEquals(singletonList("BaseActivity"), started());
        assertNull(shadowOf(game).getLastRequestedPermission());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PermissionDialog", 0);
    }

    /** What the app started since the last call, oldest first, but permission requests: class names, else action and data. */
    private List<String> started() {
        LinkedList<String> out = new LinkedList<>();
        // Each call returns the newest start, so addFirst leaves the oldest first. Permission
        // requests, which Robolectric records as started activities, are skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                continue;
            }
            String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
            // com.obvifen.lib.ConfirmDialog is reported as ConfirmDialog.
            out.addFirst(name.isEmpty() ? i.getAction() + " " + i.getData() : name.substring(name.lastIndexOf('.') + 1));
        }
        return out;
    }

    // The dialogs read the last start call's arguments, not the intent.
    private void confirm(String title) {
        Activity explain = open(new Intent(app, ConfirmDialog.class));
        assertTrue(texts(explain).contains(title));
        // Confirming makes GameActivity send the permission request that answer() then reads.
        click(explain, R.id.x3d_confirm_btn);
    }

    private Activity prompt() {
        assertEquals(singletonList("ChoiceDialog"), started());
        return open(new Intent(app, ChoiceDialog.class));
    }

    private void answer(GameActivity game, String permission, int code, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        if (grant) {
            // The permission is also granted in the shadow, so a later permission check agrees
            // with the result passed in.
            shadowOf(app).grantPermissions(permission);
        }
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        game.onRequestPermissionsResult(code, request.requestedPermissions, new int[]{grant ? 0 : -1});
    }
}
