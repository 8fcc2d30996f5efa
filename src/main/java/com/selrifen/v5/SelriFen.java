/*
 * Singleton front of the SDK for the game. configure must run first, because every other method
 * uses the activity, preference stores and callback it sets without null checks. It also registers
 * the object with the EventBus, so the @Subscriber methods receive posts tagged "LoginSuccess",
 * "EventLogout", "CloseLoginViewSuccess" and "ShowModuleFromPopupImage". The login session lives
 * in encryptedPreferences under keys such as "isLogin" and "userId"; clearSession removes them.
 * Every SDK screen is the same BaseActivity, told which fragment to show through an extra.
 */
package com.selrifen.v5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.BaseActivity;

/**
 * The SDK's entry point for the game: opens its screens from the game activity, keeps the login
 * session and reports to the GMOSDKCallback given to configure.
 */
public class SelriFen {
    /**
     * Made on the first getInstance call and kept in a static field, so one object serves the
     * whole process and each configure call reconfigures it.
     */
    private static SelriFen instance;
    /**
     * Called directly with no null check, so it must be set through configure before any login,
     * logout or rating event arrives.
     */
    public GMOSDKCallback sdkCallback;
    private Activity activity;
    private GamotaPreferencesHelper preferenceHelper;
    private EncryptedPreferences encryptedPreferences;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * All four are false until their setters run. They are read later: the first two in the
     * runnable posted by configure, the rest in showLoginView and onLoginSuccess.
     */
    private boolean autoShowLoginDialog, keepLoginSession, hideWelcomeView, sdkButtonVisibility;
    /**
     * Built lazily on the first login while sdkButtonVisibility is true, then only shown or
     * hidden.
     */
    private Button sdkButton;

    public static SelriFen getInstance() {
        if (instance == null) {
            instance = new SelriFen();
        }
        return instance;
    }

    /**
     * The setters are called after this returns, so what they steer is decided in a later post to
     * the main looper.
     */
    public SelriFen configure(Activity activity, GMOSDKCallback callback) {
        this.activity = activity;
        sdkCallback = callback;
        // The old button was added to the previous activity's content view, so it is dropped here
        // and the next login builds one in the new activity.
        sdkButton = null;
        // init keeps the application context, so the helper does not hold on to this activity.
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(activity);
        encryptedPreferences = new EncryptedPreferences.Builder(activity)
                .withEncryptionPassword("thisisverysecure")
                .build();
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        GMOAFEventTracking.startTracking(activity);
        GMOFBEventTracking.trackAppOpen(firebaseAnalytics);
        // Without this registration, no tagged posts reach the private @Subscriber methods, and
        // showLoginView's automatic login would be the only way onLoginSuccess runs.
        EventBus.getDefault().register(this);
        // The post runs after the chained setters have returned. For example, with
        // keepLoginSession false, clearSession removes "isLogin", the check then reads false, and
        // autoShowLoginDialog true opens the Entry screen. With keepLoginSession true and a stored
        // login, nothing is opened here.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!keepLoginSession) {
                clearSession();
            }
            if (autoShowLoginDialog && !encryptedPreferences.getBoolean("isLogin", false)) {
                showLoginView();
            }
        });
        return this;
    }

    public SelriFen setAutoShowLoginDialog(boolean autoShowLoginDialog) {
        this.autoShowLoginDialog = autoShowLoginDialog;
        return this;
    }

    public SelriFen setKeepLoginSession(boolean keepLoginSession) {
        this.keepLoginSession = keepLoginSession;
        return this;
    }

    public SelriFen setHideWelcomeView(boolean hideWelcomeView) {
        this.hideWelcomeView = hideWelcomeView;
        return this;
    }

    public SelriFen setSDKButtonVisibility(boolean sdkButtonVisibility) {
        this.sdkButtonVisibility = sdkButtonVisibility;
        return this;
    }

    /**
     * With a kept session, a stored login logs in again with no screen.
     */
    public void showLoginView() {
        // Without a kept session, the Entry screen opens even when "isLogin" is still stored.
        if (keepLoginSession && encryptedPreferences.getBoolean("isLogin", false)) {
            onLoginSuccess(Util.createLoginResult(activity, encryptedPreferences));
        } else {
            activity.startActivity(screen("Entry"));
        }
    }

    public void showPaymentViewWithPackageID(String packageID) {
        // A user who is not logged in is sent to login, and packageID is not passed on.
        if (encryptedPreferences.getBoolean("isLogin", false)) {
            activity.startActivity(screen("UserPayment").putExtra("packageID", packageID));
        } else {
            showLoginView();
        }
    }

    /**
     * The open payment screen's receiver closes it.
     */
    public void closePaymentView() {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("cl_pmv_ac"));
    }

    /**
     * Posted like the user panel's logout, so an open payment screen closes too.
     */
    public void logout() {
        // onEventLogout receives the boolean payload and ignores its value.
        EventBus.getDefault().post(true, "EventLogout");
    }

    /**
     * Stores the role (GMOFBEventTracking reads roleName) and tracks login_game.
     */
    public void setRoleWithRoleName(String roleName, String roleId, String serverName, String serverId) {
        // apply writes in the background, and the in-memory values are readable at once.
        // trackLevel reads "roleId" and "serverId" back, getting "" if this was never called.
        encryptedPreferences.edit()
                .putString("roleName", roleName)
                .putString("roleId", roleId)
                .putString("serverName", serverName)
                .putString("serverId", serverId)
                .apply();
        GMOFBEventTracking.trackLoginGame(firebaseAnalytics, roleId, serverId);
    }

    public void trackLevel(int level) {
        GMOFBEventTracking.trackLevelUp(firebaseAnalytics, encryptedPreferences.getString("roleId", ""),
                encryptedPreferences.getString("serverId", ""), level);
        GMOAFEventTracking.trackLevel(level, activity);
    }

    /**
     * Rate opens this app's store page. The dialog brings its own AppCompat theme, because the game
     * activity has none, and is built on the UI thread, whichever thread calls.
     */
    public void showRatingView() {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.selrifen_rating_title)
                .setMessage(R.string.selrifen_rating_message)
                .setPositiveButton(R.string.selrifen_rating_rate, (dialog, which) -> {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                    // Reported as soon as the store page is requested; nothing here confirms that
                    // a rating was given.
                    sdkCallback.onRatingSuccess();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    /**
     * EventBus reaches this private method through the "LoginSuccess" tag, and showLoginView calls
     * it directly for a kept session.
     */
    @Subscriber(tag = "LoginSuccess")
    private void onLoginSuccess(GMOUserLoginResult result) {
        // The user id is cached before the tracking calls, which are all handed preferenceHelper.
        preferenceHelper.setCacheLoginSessionUserID(result.getUserId());
        GMOAFEventTracking.setCustomerUserId(preferenceHelper);
        GMOAFEventTracking.trackEventLogin(activity, result, preferenceHelper);
        GMOFBEventTracking.setUserProperty(firebaseAnalytics, preferenceHelper);
        if (!hideWelcomeView) {
            Toast.makeText(activity, activity.getString(R.string.selrifen_welcome, result.getUserName()),
                    Toast.LENGTH_LONG).show();
        }
        if (sdkButtonVisibility) {
            // Created once per configure. Later logins only make it visible again.
            if (sdkButton == null) {
                sdkButton = new Button(activity);
                sdkButton.setText(R.string.selrifen_sdk_button);
                // Tab 0 of the user panel.
                sdkButton.setOnClickListener(v -> showUserPanel(0));
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(sdkButton,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
            }
            sdkButton.setVisibility(View.VISIBLE);
        }
        // The game hears of the login only after the toast and the button have been handled.
        sdkCallback.onUserLoginSuccess(result);
        // A stored "shouldUpdateInfo" flag opens the user-info screen with isForceUpdate after
        // every such login, until clearSession removes the flag.
        if (encryptedPreferences.getBoolean("shouldUpdateInfo", false)) {
            activity.startActivity(screen("UserInfo").putExtra("isForceUpdate", true));
        }
    }

    @Subscriber(tag = "EventLogout")
    private void onEventLogout(boolean isLogout) {
        // Read before clearSession removes it, so onUserLogout receives the id of the user who
        // just logged out, or "" if none was stored.
        String userId = encryptedPreferences.getString("userId", "");
        clearSession();
        if (sdkButton != null) {
            // Only hidden; the same button is shown again on the next login.
            sdkButton.setVisibility(View.GONE);
        }
        sdkCallback.onUserLogout(userId);
    }

    @Subscriber(tag = "CloseLoginViewSuccess")
    private void onCloseLoginView(String message) {
        sdkCallback.onCloseLoginView();
    }

    /**
     * The user panel on the given tab (0 info, 2 news, 3 event, 4 GC, ...).
     */
    @Subscriber(tag = "ShowModuleFromPopupImage")
    public void showUserPanel(int tab) {
        activity.startActivity(screen("UserAbout").putExtra("tabHostCurentItem", tab).putExtra("packageID", ""));
    }

    /**
     * The fragment name, for example "Entry" or "UserPayment", picks the screen inside
     * BaseActivity.
     */
    private Intent screen(String fragment) {
        return new Intent(activity, BaseActivity.class).putExtra("fragment", fragment);
    }

    /**
     * Removes only the login keys. The role keys written by setRoleWithRoleName and
     * "appotaDeviceId" stay, and the cached user id becomes "".
     */
    private void clearSession() {
        encryptedPreferences.edit()
                .remove("accessToken").remove("userId").remove("userName").remove("userEmail")
                .remove("loginType").remove("isLogin").remove("shouldUpdateInfo")
                .apply();
        preferenceHelper.setCacheLoginSessionUserID("");
    }
}
