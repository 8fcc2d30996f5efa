/*
 * Static helpers with no shared state. Most read from the Context or the EncryptedPreferences
 * passed in. The phone hash methods all build one SHA-256 hex string from their fields joined in
 * order. The same key derivation feeds aes, which getDecryptData uses for payloads that start with
 * their IV.
 */
package com.selrifen.v5.commons;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOUserLoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers of the SDK: screen and device facts, the stored session, request hashes and the
 * AES used for the payment config and EncryptedPreferences.
 */
public class Util {

    public static int convertDPToPixels(Context context, int dp) {
        // Rounds dp times density, e.g. 48 dp at density 1.5 gives 72 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTablet(Context context) {
        // True for the large and xlarge size classes.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void setLanguage(Context context, String lang) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        // Changes the Resources of the context passed in, so strings read through it afterwards
        // follow lang.
        config.setLocale(new Locale(lang));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void openDefaultBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static String getStringFromResource(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /** Seconds since the epoch. */
    public static int getTimeStamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Total memory of the device in MB. */
    public static int totalRam(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Integer division by 1 MB, e.g. 3,221,225,472 bytes gives 3072.
        return (int) (info.totalMem / (1024 * 1024));
    }

    /** The logged-in user as stored in the session keys. */
    public static GMOUserLoginResult createLoginResult(Context context, EncryptedPreferences prefs) {
        GMOUserLoginResult result = new GMOUserLoginResult();
        // Missing session keys come back as "", so a cleared session yields a result with empty
        // fields rather than null.
        result.setUserId(prefs.getString("userId", ""));
        result.setUserName(prefs.getString("userName", ""));
        result.setAccessToken(prefs.getString("accessToken", ""));
        result.setEmail(prefs.getString("userEmail", ""));
        result.setLoginType(prefs.getString("loginType", ""));
        result.setPackageName(context.getPackageName());
        return result;
    }

    /** The support page with the user's ids as query parameters. */
    public static String createSupportUrl(Context context, GamotaPreferencesHelper helper, EncryptedPreferences prefs) {
        // appendQueryParameter URL-encodes each value. Calling this may also create the device id.
        return Uri.parse(helper.getSupportLink()).buildUpon()
                .appendQueryParameter("user_id", prefs.getString("userId", ""))
                .appendQueryParameter("username", prefs.getString("userName", ""))
                .appendQueryParameter("device_id", getAppotaDeviceId(prefs))
                .build().toString();
    }

    /** The device id sent to the API: made once, then kept. */
    public static String getAppotaDeviceId(EncryptedPreferences prefs) {
        // An empty value means none was stored yet, so a new UUID is saved and returned from then
        // on.
        String id = prefs.getString("appotaDeviceId", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("appotaDeviceId", id).apply();
        }
        return id;
    }

    /**
     * This id is kept in the plain SharedPreferences and is separate from the one in
     * EncryptedPreferences.
     */
    public static String getGMODeviceId(GamotaPreferencesHelper helper) {
        return helper.getDeviceId();
    }

    public static String generateHashCheckPhone(String deviceId, String phone) {
        return hash(deviceId, phone);
    }

    public static String generateHashVerifyPhone(String deviceId, String phone, String otp) {
        return hash(deviceId, phone, otp);
    }

    public static String generateHashLoginPhone(String deviceId, String phone, String password) {
        // Login and register use the same field order, so the same phone and password give the
        // same hash for both.
        return hash(deviceId, phone, password);
    }

    public static String generateHashRegisterPhone(String deviceId, String phone, String password) {
        return hash(deviceId, phone, password);
    }

    /** Lowercase hex SHA-256 of the fields joined with "|". */
    private static String hash(String... fields) {
        // For example, hash("d", "p") digests "d|p". The signum 1 keeps the number positive, and
        // %064x keeps leading zero nibbles, so the result is always 64 characters.
        return String.format("%064x", new BigInteger(1, sha256(TextUtils.join("|", fields))));
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC/PKCS5Padding whose key is the first 16 bytes of SHA-256 of the given key. */
    public static Cipher aes(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 16-byte key means AES-128. Callers of the same key get the same derived key.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(sha256(key), 16), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Decrypts Base64 of a 16-byte IV followed by the ciphertext; "" when that fails. */
    public static String getDecryptData(String key, String data) {
        try {
            byte[] raw = Base64.decode(data, Base64.DEFAULT);
            // The IV is the first 16 bytes. Input shorter than that gives a negative length, which
            // doFinal rejects with IllegalArgumentException, so "" is returned, as it is for bad
            // Base64.
            byte[] plain = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(raw, 16)).doFinal(raw, 16, raw.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    public static String getPurchaseToken(String receiptJson) {
        try {
            // Returns "" when the JSON is malformed or has no "purchaseToken".
            return new JSONObject(receiptJson).getString("purchaseToken");
        } catch (JSONException e) {
            return "";
        }
    }
}
