// Stand-in for the X3D engine's PlatformHelper, the bridge that hands the SDK's results to the
// native game. Keeps the last login result and counts the logout and rating calls in public fields
// the game (or a test or run) reads, and logs each call.
package com.obvifen.x3dgame.lib;

import android.util.Log;

import java.util.Arrays;

public class PlatformHelper {
    private static final String TAG = "PlatformHelper";
    public static int loginState;
    public static String loginAccessToken, loginUid, loginToken;
    /** Key/value pairs of the last login, e.g. ["accessToken", token, "userID", id]. */
    public static String[] loginParams;
    public static int logoutCount, ratingCount;

    public static void loginResult(int state, String accessToken, String uid, String token, String[] params) {
        loginState = state;
        loginAccessToken = accessToken;
        loginUid = uid;
        loginToken = token;
        loginParams = params;
        Log.d(TAG, "loginResult " + state + " " + Arrays.toString(params));
    }

    public static void logoutCallback() {
        logoutCount++;
        Log.d(TAG, "logoutCallback " + logoutCount);
    }

    public static void ratingCallback() {
        ratingCount++;
        Log.d(TAG, "ratingCallback " + ratingCount);
    }
}
