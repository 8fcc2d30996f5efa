/*
 * Tests the video dialog by watching its static state field and whether it still shows. Each test
 * writes a 64-byte file and calls play, which sets up the Robolectric media player shadow before
 * show so the player the dialog creates is captured and sized. play then fires surfaceCreated,
 * then the size callback, then idles the main looper. The tests expect state 1 after playback
 * starts, 2 after it reaches its end or the user cuts it short, and 3 after an error, a missing
 * file or a zero video size.
 */
package com.obvifen.x3dgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.lanrivex.kiemthanfinalfantasy.GameActivity;
import com.lanrivex.kiemthanfinalfantasy.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class VideoSystemPlayerTest extends AppTest {
    private GameActivity game;
    private MediaPlayer player;
    private String video;

    @Before
    public void startTheGame() throws Exception {
        game = startGame();
        // The file has to exist, because only the path with the ".gone" suffix is expected to fail
        // as missing; duration and errors come from the MediaInfo that play installs.
        video = new File(app.getFilesDir(), "intro.mp4").getPath();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
    }

    /** Shows the player on the file; the media player reports a video of the given size once it has the file. */
    private VideoSystemPlayer play(String path, MediaInfo info, int width, int height) {
        // Every data source gets the same MediaInfo, so the caller decides the duration and any
        // scheduled error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        // The listener runs when the dialog builds its MediaPlayer. It keeps that player for the
        // size callback below and writes the shadow's size fields by reflection, so the player
        // reports the given width and height.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
        });
        // state is static, so it is reset before each show; otherwise the loop in
        // skipTapAndBackEndThePlay would start each pass with the previous pass's 2.
        VideoSystemPlayer.state = 0;
        VideoSystemPlayer dialog = new VideoSystemPlayer(game, android.R.style.Theme_NoTitleBar_Fullscreen, path);
        dialog.show();
        SurfaceView surface = dialog.findViewById(R.id.surfaceView);
        // Each callback registered on the fake holder is called by hand, so the dialog gets its
        // surface and can start the player.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Only a dialog that is still showing gets the size report; one that already closed during
        // setup, as in the missing-file case, is left as it is.
        if (dialog.isShowing()) {
            ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(player, "mOnVideoSizeChangedListener")
                    .onVideoSizeChanged(player, width, height);
        }
        // Runs the main-thread work the callbacks posted, so state and layout are settled before
        // the caller asserts.
        idle();
        return dialog;
    }

    @Test
    public void playsToTheEndSizedToTheScreenWidth() {
        // A 320x240 video is expected to fill a width of 640 and keep its ratio: 240 * 640 / 320 =
        // 480, hence "640x480".
        VideoSystemPlayer dialog = play(video, new MediaInfo(3000, 0), 320, 240);
        assertEquals(1, VideoSystemPlayer.state);
        ViewGroup.LayoutParams size = dialog.findViewById(R.id.surfaceView).getLayoutParams();
        assertEquals("640x480", size.width + "x" + size.height);
        // Advancing the looper by the full 3000 ms duration of the MediaInfo lets the shadow
        // finish playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, VideoSystemPlayer.state);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void skipTapAndBackEndThePlay() {
        // Way 0 clicks the skip button, way 1 taps the surface, way 2 presses back; play resets
        // state on each pass.
        for (int way = 0; way < 3; way++) {
            VideoSystemPlayer dialog = play(video, new MediaInfo(3000, 0), 320, 240);
            assertEquals(1, VideoSystemPlayer.state);
            if (way == 0) {
                dialog.findViewById(R.id.jumpbtn).performClick();
            } else if (way == 1) {
                // A single ACTION_DOWN at (5, 5) is expected to end playback; no ACTION_UP follows
                // it.
                dialog.findViewById(R.id.surfaceView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            } else {
                dialog.onBackPressed();
            }
            assertEquals(2, VideoSystemPlayer.state);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void anErrorAMissingFileOrNoVideoSizeFails() {
        MediaInfo failing = new MediaInfo(3000, 0);
        // The error is due at 500 ms, so idling 500 ms reaches it long before the 3000 ms end.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        VideoSystemPlayer dialog = play(video, failing, 320, 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, VideoSystemPlayer.state);
        assertFalse(dialog.isShowing());
        assertFalse(play(video + ".gone", new MediaInfo(3000, 0), 320, 240).isShowing());
        assertEquals(3, VideoSystemPlayer.state);
        // The file exists and the MediaInfo is valid, so only the 0x0 size report is left to make
        // this case fail.
        assertFalse(play(video, new MediaInfo(3000, 0), 0, 0).isShowing());
        assertEquals(3, VideoSystemPlayer.state);
    }
}
