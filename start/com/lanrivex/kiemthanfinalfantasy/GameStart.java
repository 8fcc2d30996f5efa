/*
 * Opens GameActivity under Robolectric against a local ApiServer and a bound UnpaidBillingService,
 * then follows each activity it starts in turn. For each screen it prints the class, the
 * "fragment" extra and the visible texts, and it remembers the last BaseActivity it reached. It
 * saves that screen as a PNG before it stops the server.
 */
package com.lanrivex.kiemthanfinalfantasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.selrifen.stub.ApiServer;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs GameActivity under Robolectric (the Android host) with the API stand-in on this machine and the
 * billing stand-in bound, prints the texts of each screen it opens and saves the login screen to
 * target/start-screenshot.png. Run with `mvn -B test -Dtest=GameStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class GameStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server listens on the port of the app's own API URL resource, so the app's requests
        // reach it.
        ApiServer server = ApiServer.start(Uri.parse(app.getString(R.string.gamota_api_url)).getPort());
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The billing bind intent resolves to an in-process UnpaidBillingService, so the payment
        // code can bind without Google Play.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", UnpaidBillingService.class.getName()), new UnpaidBillingService());
        Activity screen = Robolectric.buildActivity(GameActivity.class).setup().get();
        Activity login = null;
        // Each pass builds the activity named by the intent started on the previous screen and
        // passes that intent in, so its extras arrive. The loop ends when a screen starts nothing.
        for (Intent next = null; screen != null; screen = next == null ? null : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get()) {
            // Runs the tasks queued on the main thread, so work posted during setup shows up in
            // what is printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + screen.getClass().getSimpleName()
                    + (screen.getIntent().hasExtra("fragment") ? " " + screen.getIntent().getStringExtra("fragment") : ""));
            print(screen.getWindow().getDecorView());
            if (screen instanceof BaseActivity) {
                login = screen;
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        View root = login.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white fill first gives transparent areas a background in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + file.getAbsolutePath());
        server.stop();
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped along with all its
     * children. Any TextView, including buttons and fields, is printed only when its text is
     * non-empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
