/*
 * Holds one Retrofit client for the API URL read from GamotaPreferencesHelper, and turns each
 * public method into a form POST or GET whose fields come from fields(). init must run before any
 * request, because it sets api and the encrypted preferences that fields() reads. Calling it again
 * rebuilds the client only when the stored URL has changed. Requests are enqueued, and Retrofit
 * hands each result to the given CancelableCallback on the main looper.
 */
package com.selrifen.v5.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * The SDK's API calls, on the API URL of the settings. Each sends its fields with the device id
 * and, while a user is logged in, the stored access token; answers come back on the main thread.
 */
public class NetworkOperator {
    /**
     * Created lazily by getInstance and shared by every caller, so the client and preferences set
     * by one init serve all screens.
     */
    private static NetworkOperator instance;
    private Api api;
    private String apiUrl;
    private EncryptedPreferences encryptedPreferences;

    interface Api {
        @FormUrlEncoded @POST("user/login") Call<ResponseBody> login(@FieldMap Map<String, String> fields);
        @FormUrlEncoded @POST("user/register") Call<ResponseBody> register(@FieldMap Map<String, String> fields);
        @FormUrlEncoded @POST("user/update-info") Call<ResponseBody> updateUserInfo(@FieldMap Map<String, String> fields);
        @FormUrlEncoded @POST("phone/check") Call<ResponseBody> checkPhone(@FieldMap Map<String, String> fields);
        @FormUrlEncoded @POST("phone/verify") Call<ResponseBody> verifyPhone(@FieldMap Map<String, String> fields);
        @FormUrlEncoded @POST("phone/login") Call<ResponseBody> loginPhone(@FieldMap Map<String, String> fields);
        @FormUrlEncoded @POST("phone/register") Call<ResponseBody> registerPhone(@FieldMap Map<String, String> fields);
        @GET("phone/countries") Call<ResponseBody> phoneCountries(@QueryMap Map<String, String> query);
        @FormUrlEncoded @POST("event/save") Call<ResponseBody> saveEventTracking(@FieldMap Map<String, String> fields);
        @GET("payment/config") Call<ResponseBody> clientGetPaymentConfig(@QueryMap Map<String, String> query);
        @FormUrlEncoded @POST("payment/confirm") Call<ResponseBody> confirmPayment(@FieldMap Map<String, String> fields);
        @FormUrlEncoded @POST("payment/log-receipt") Call<ResponseBody> logReceiptConfirm(@FieldMap Map<String, String> fields);
    }

    /**
     * Synchronized so that two threads calling it first cannot create two instances.
     */
    public static synchronized NetworkOperator getInstance() {
        if (instance == null) {
            instance = new NetworkOperator();
        }
        return instance;
    }

    public NetworkOperator init(Context context) {
        Context app = context.getApplicationContext();
        // Built with the same password BaseFragment uses, so the access token a screen stores is
        // the one fields() reads back.
        encryptedPreferences = new EncryptedPreferences.Builder(app).withEncryptionPassword("thisisverysecure").build();
        String url = GamotaPreferencesHelper.getInstance().init(app).getApiUrl();
        // Compared with the URL of the last build, so repeated init calls with an unchanged URL
        // keep the existing client and only refresh the preferences.
        if (!url.equals(apiUrl)) {
            Handler main = new Handler(Looper.getMainLooper());
            // Posting each callback to a main-looper Handler is what lets callers touch views in
            // onSuccess and onFailure.
            api = new Retrofit.Builder().baseUrl(url).callbackExecutor(main::post).build().create(Api.class);
            apiUrl = url;
        }
        return this;
    }

    public void login(String username, String password, CancelableCallback<ResponseBody> callback) {
        api.login(fields("username", username, "password", password)).enqueue(callback);
    }

    public void register(String username, String password, String email, CancelableCallback<ResponseBody> callback) {
        api.register(fields("username", username, "password", password, "email", email)).enqueue(callback);
    }

    public void updateUserInfo(String accessToken, String email, String password, CancelableCallback<ResponseBody> callback) {
        // fields() first adds the stored token as access_token, and this pair then replaces it,
        // because the given pairs are put last.
        api.updateUserInfo(fields("access_token", accessToken, "email", email, "password", password)).enqueue(callback);
    }

    public void checkPhone(String phone, String hash, CancelableCallback<ResponseBody> callback) {
        api.checkPhone(fields("phone", phone, "hash", hash)).enqueue(callback);
    }

    public void verifyPhone(String phone, String otp, String hash, CancelableCallback<ResponseBody> callback) {
        api.verifyPhone(fields("phone", phone, "otp", otp, "hash", hash)).enqueue(callback);
    }

    public void loginPhone(String phone, String password, String hash, CancelableCallback<ResponseBody> callback) {
        api.loginPhone(fields("phone", phone, "password", password, "hash", hash)).enqueue(callback);
    }

    public void registerPhone(String phone, String password, String email, String fullname, String signature,
                              CancelableCallback<ResponseBody> callback) {
        // The signature travels in the hash field, as the other phone calls send theirs.
        api.registerPhone(fields("phone", phone, "password", password, "email", email, "fullname", fullname,
                "hash", signature)).enqueue(callback);
    }

    public void phoneCountries(CancelableCallback<ResponseBody> callback) {
        // On the GET calls the same map becomes query parameters, so device_id and any stored
        // token go in the URL.
        api.phoneCountries(fields()).enqueue(callback);
    }

    public void saveEventTracking(String eventName, String value, CancelableCallback<ResponseBody> callback) {
        api.saveEventTracking(fields("event_name", eventName, "value", value)).enqueue(callback);
    }

    public void clientGetPaymentConfig(CancelableCallback<ResponseBody> callback) {
        api.clientGetPaymentConfig(fields()).enqueue(callback);
    }

    public void confirmPayment(String receipt, String signature, String state, String target,
                               CancelableCallback<ResponseBody> callback) {
        api.confirmPayment(fields("receipt", receipt, "signature", signature, "state", state, "target", target))
                .enqueue(callback);
    }

    public void logReceiptConfirm(String receipt, String state, String target, String signature,
                                  CancelableCallback<ResponseBody> callback) {
        api.logReceiptConfirm(fields("receipt", receipt, "state", state, "target", target, "signature", signature))
                .enqueue(callback);
    }

    /** The device id, the stored access token when there is one, then the given name/value pairs. */
    private Map<String, String> fields(String... pairs) {
        // A HashMap, so a name given twice keeps its last value; for example, fields("a", "1",
        // "a", "2") sends a=2 next to device_id.
        Map<String, String> fields = new HashMap<>();
        fields.put("device_id", Util.getAppotaDeviceId(encryptedPreferences));
        String token = encryptedPreferences.getString("accessToken", "");
        // An absent key reads as the empty default, so a logged-out device sends no access_token
        // at all rather than an empty one.
        if (!token.isEmpty()) {
            fields.put("access_token", token);
        }
        // Pairs must alternate name and value; with an odd count the last name has no value, and
        // pairs[i + 1] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        return fields;
    }
}
