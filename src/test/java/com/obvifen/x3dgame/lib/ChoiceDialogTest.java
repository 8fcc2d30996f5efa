/*
 * Opens the choice screen through ChoiceDialog.start and checks three things. The last argument
 * decides whether the title or a "do not remind" line is shown. The sign view switches between two
 * background colours on successive clicks. Only the agree button runs the callback, sets
 * resumeFromChoiceDialog and finishes the screen.
 */
package com.obvifen.x3dgame.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.lanrivex.kiemthanfinalfantasy.GameActivity;
import com.lanrivex.kiemthanfinalfantasy.R;

import org.junit.Test;

public class ChoiceDialogTest extends AppTest {

    @Test
    public void showsTheContentTogglesTheSignAndAgreeRunsTheCallback() {
        GameActivity game = startGame();
        int[] agreed = {0};
        // The flag is static, so it is cleared first; the later assertTrue can then only pass if
        // the agree click set it.
        ChoiceDialog.resumeFromChoiceDialog = false;
        ChoiceDialog.start(game, () -> agreed[0]++, "Tải dữ liệu", "Tải thêm 200 MB dữ liệu?", true);
        Activity dialog = openNext();
        assertEquals("Tải thêm 200 MB dữ liệu?\n\nKhông nhắc lại\nThoát\nĐồng ý\n", texts(dialog));
        View sign = dialog.findViewById(R.id.x3d_choice_sign);
        sign.performClick();
        // The second click restores the first colour, and neither click runs the callback.
        assertEquals(0xFF2E7D32, ((GradientDrawable) sign.getBackground()).getColor().getDefaultColor());
        sign.performClick();
        assertEquals(0xFFCCCCCC, ((GradientDrawable) sign.getBackground()).getColor().getDefaultColor());
        assertEquals(0, agreed[0]);
        click(dialog, R.id.x3d_agree_btn);
        assertEquals(1, agreed[0]);
        assertTrue(ChoiceDialog.resumeFromChoiceDialog);
        assertTrue(dialog.isFinishing());

        // With false the title leads and the "Không nhắc lại" line is gone.
        ChoiceDialog.start(game, () -> agreed[0]++, "Tải dữ liệu", "Tải thêm?", false);
        assertEquals("Tải dữ liệu\nTải thêm?\nThoát\nĐồng ý\n", texts(openNext()));
    }
}
