/*
 * Base class for the Robolectric tests. Before each test it clears static singletons and counters
 * through reflection, empties the default event bus's subscribers, restores the default language,
 * starts ApiServer on the port of the configured API URL and binds an unpaid billing service;
 * after each test it stops the server. Subclasses drive the app with these helpers: startGame,
 * screen, open and openNext build activities and idle the main looper, texts reads what is
 * visible, post and loggedIn talk to the server over HTTP, events drains the recorded analytics,
 * and recordCallbacks wraps the SDK callback.
 */
package com.lanrivex.kiemthanfinalfantasy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.stub.ApiServer;
import com.selrifen.v5.GMOSDKCallback;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.ui.BaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Runs each test on a fresh host: the API stand-in on this machine, the unpaid billing stand-in bound, and the
 * process-wide singletons of the SDK, the engine bridge and the analytics stand-ins reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class AppTest {
    protected Application app;
    /**
     * One server per test, started in startHost and stopped in stopHost.
     */
    protected ApiServer server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each pair is a class name and a static field that is set to null, so no instance from an
        // earlier test carries over; the classes are looked up by name.
        for (String[] field : new String[][]{{"com.selrifen.v5.SelriFen", "instance"},
                {"com.google.firebase.analytics.FirebaseAnalytics", "instance"}, {"com.appsflyer.AppsFlyerLib", "instance"},
                {"com.obvifen.x3dgame.lib.PlatformHelper", "loginParams"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"}}) {
            setStatic(Class.forName(field[0]), field[1], null);
        }
        // Tests compare these counters with exact values, such as a logoutCount of 1, so each test
        // starts them at 0.
        setStatic(com.obvifen.x3dgame.lib.PlatformHelper.class, "logoutCount", 0);
        setStatic(com.obvifen.x3dgame.lib.PlatformHelper.class, "ratingCount", 0);
        // The default EventBus is kept and only its subscribers are removed, so activities from
        // earlier tests stop receiving posts.
        Field subscribers = com.selrifen.v5.libs.eventbus.EventBus.class.getDeclaredField("subscribers");
        subscribers.setAccessible(true);
        ((List<?>) subscribers.get(com.selrifen.v5.libs.eventbus.EventBus.getDefault())).clear();
        // The Resources keep the locale a language switch of an earlier test set.
        com.selrifen.v5.commons.Util.setLanguage(app, app.getString(R.string.gamota_lang));
        // Listens on the port of the app's own API URL, so the app's requests reach it without
        // changing the URL.
        server = ApiServer.start(Uri.parse(app.getString(R.string.gamota_api_url)).getPort());
        // Bound for every test; a test can call bindBilling again to replace it with another
        // binder.
        bindBilling(new UnpaidBillingService());
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The Play billing service the payment screen binds. */
    protected void bindBilling(IBinder service) {
        // Robolectric answers a bindService call for this action and package with the given
        // binder, under this component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), service);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: HTTP answers arrive from other threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Allows ten seconds of wall time, checked after each idle.
        long end = System.currentTimeMillis() + 10000;
        // Idles before the first check and after each sleep, so callbacks that HTTP threads post
        // to the main looper run before the condition is read.
        for (idle(); !condition.call(); idle()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    protected GameActivity startGame() {
        // setup runs create, start, post-create, resume and visible; idle then runs the tasks they
        // posted.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        return game;
    }

    /** BaseActivity showing the given fragment, the extras given as name, value pairs. */
    protected BaseActivity screen(String fragment, Object... extras) {
        Intent intent = new Intent(app, BaseActivity.class).putExtra("fragment", fragment);
        // Extras are read in name and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a value that is neither Integer, Boolean nor String
        // throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) value);
            } else {
                intent.putExtra((String) extras[i], (String) value);
            }
        }
        return open(intent);
    }

    protected static <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity the app started last, or fails when it started none. */
    protected <T extends Activity> T openNext() {
        // Returns and removes the most recent start, so repeated calls walk back through earlier
        // ones.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            fail("no activity started");
        }
        return open(next);
    }

    /** The visible texts under the view, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE hides its whole subtree, even children that are themselves
        // VISIBLE. The walk is depth-first, with a view's own text before its children's text.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    protected static String texts(Activity activity) {
        // Starts at the activity's decor view, so text in dialogs with their own windows is not
        // included.
        return texts(activity.getWindow().getDecorView());
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        // performClick runs the click listener at once, with no touch events.
        activity.findViewById(id).performClick();
    }

    /** A form POST to the API stand-in, as a client of its own would send it. */
    protected JSONObject post(String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(app.getString(R.string.gamota_api_url) + path).openConnection();
        // Writing a body turns the connection's default GET into a POST.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            // The form is written as given, without URL encoding, so callers pass only characters
            // that are valid in a form body.
            out.write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws an IOException on an error status, so a failed request fails the
        // test.
        try (InputStream in = http.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** The analytics events since the last call, one a line, Firebase's then AppsFlyer's: "fb name {'key':value}". */
    protected String events() {
        StringBuilder out = new StringBuilder();
        List<Pair<String, Bundle>> fb = FirebaseAnalytics.getInstance(app).events;
        for (Pair<String, Bundle> e : fb) {
            // A TreeMap sorts the keys, so the JSON text is stable to compare, such as
            // {'level':12,'role_id':'78','server_id':'4'}.
            Map<String, Object> params = new TreeMap<>();
            for (String key : e.second.keySet()) {
                params.put(key, e.second.get(key));
            }
            out.append("fb ").append(e.first).append(' ').append(new JSONObject(params)).append('\n');
        }
        List<Pair<String, Map<String, Object>>> af = AppsFlyerLib.getInstance().events;
        for (Pair<String, Map<String, Object>> e : af) {
            out.append("af ").append(e.first).append(' ').append(new JSONObject(new TreeMap<>(e.second))).append('\n');
        }
        // Both lists are cleared after reading, so each call returns only what happened since the
        // previous call.
        fb.clear();
        af.clear();
        // Double quotes become single quotes, so the tests' expected strings need no escaping.
        return out.toString().replace('"', '\'');
    }

    protected EncryptedPreferences session() {
        // A new reader on each call, built with a fixed encryption password, through which tests
        // write and check session keys such as accessToken and isLogin.
        return new EncryptedPreferences.Builder(app).withEncryptionPassword("thisisverysecure").build();
    }

    /** Registers the user on the API stand-in and stores its session as a login on the Entry screen would. */
    protected JSONObject loggedIn(String username, String password) throws Exception {
        // The register reply is ignored, so a name that is already registered still goes on to log
        // in.
        post("user/register", "username=" + username + "&password=" + password + "&email=" + username + "@mail.vn");
        JSONObject user = post("user/login", "username=" + username + "&password=" + password).getJSONObject("data");
        // The keys match those the app reads, such as accessToken and userEmail in
        // UserForceUpdateFragment.
        session().edit().putString("accessToken", user.getString("access_token")).putString("userId", user.getString("user_id"))
                .putString("userName", username).putString("userEmail", user.getString("email"))
                .putString("loginType", "login_appota").putBoolean("isLogin", true).apply();
        return user;
    }

    /**
     * Sets a GMOSDKCallback on the SDK that records each call (its method name, then its arguments) and hands it
     * on to the game's callback, when the game has given one.
     */
    protected static List<Object> recordCallbacks() {
        List<Object> calls = new ArrayList<>();
        // The game's callback is captured before the swap, so calls still reach it through the
        // proxy.
        GMOSDKCallback game = SelriFen.getInstance().sdkCallback;
        SelriFen.getInstance().sdkCallback = (GMOSDKCallback) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[]{GMOSDKCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    // A one-argument call adds two entries, the method name and then the argument;
                    // a call with no arguments adds only its name.
                    calls.addAll(Arrays.asList(args == null ? new Object[0] : args));
                    // When the game has set no callback, the proxy returns null.
                    return game == null ? null : method.invoke(game, args);
                });
        return calls;
    }
}
