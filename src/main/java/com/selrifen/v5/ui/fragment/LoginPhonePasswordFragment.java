/*
 * Logs in with the phone number from its arguments and a typed password, then stores the session.
 * Submitting hashes the device id, phone number and password and calls loginPhone. A response with
 * status true and error_code 0 goes to loginSuccess, which uses the "data" object when present and
 * the top-level object otherwise. loginSuccess writes the token and user fields to
 * encryptedPreferences and records a login event with Firebase Analytics and the server. It then
 * posts a GMOUserLoginResult under the "LoginSuccess" EventBus tag and finishes the activity. Any
 * other response shows the server message or a generic error toast.
 */
package com.selrifen.v5.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BaseFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginPhonePasswordFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = LoginPhonePasswordFragment.class.getSimpleName();

    private Button btnBack, btnSubmit;
    private EditText editPassword;
    private ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RelativeLayout powered;

    //Private
    private String phoneNumber;
    /**
     * Written to preferences and to the login result, and it also selects the tracked event name;
     * with "login_phone" the event name stays "login_phone".
     */
    private String loginType = "login_phone";

    private NetworkOperator networkOperator;

    public LoginPhonePasswordFragment() {
    }

    /**
     * Stores the number in the arguments Bundle, which onCreate requires; without arguments,
     * getArguments() returns null there and the call throws.
     */
    public static LoginPhonePasswordFragment NewInstance(String phoneNumber) {
        Bundle bundle = new Bundle();
        bundle.putString("phoneNumber", phoneNumber);
        LoginPhonePasswordFragment fragmentLoginPhonePassword = new LoginPhonePasswordFragment();
        fragmentLoginPhonePassword.setArguments(bundle);
        return fragmentLoginPhonePassword;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once in onCreate; doSubmitLogin uses it both for the hash and for the request.
        phoneNumber = getArguments().getString("phoneNumber");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_login_phone_password, container, false);
        ButterKnife.bind(this, mParent);
        //View
        btnBack = ButterKnife.findById(mParent, R.id.btnBack);
        btnSubmit = ButterKnife.findById(mParent, R.id.com_gamota_button_submit);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_edit_password);
        powered = ButterKnife.findById(mParent, R.id.powered);

        if (!preferenceHelper.getAWStatus()) {
            powered.setVisibility(View.GONE);
        } else {
            powered.setVisibility(View.VISIBLE);
        }

        //Event
        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        return mParent;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            getActivity().finish();
        } else if (id == R.id.com_gamota_button_submit) {
            doSubmitLogin();
        }
    }

    private void doSubmitLogin() {
        // An empty password gets focus and an inline error, and no request is sent.
        if (TextUtils.isEmpty(editPassword.getText().toString())) {
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError("Password không được trống");
            return;
        }
        // The hash covers the device id, the phone number and the exact password text that
        // loginPhone then sends.
        String hash = Util.generateHashLoginPhone(Util.getAppotaDeviceId(encryptedPreferences), phoneNumber,
                editPassword.getText().toString());
        loginPhone(phoneNumber, editPassword.getText().toString(), hash);
    }

    private void loginPhone(String phoneNumber, String password, String hash) {
        // When offline, a generic toast is shown and neither the dialog nor the request is
        // started.
        if(!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }
        showDialog();
        networkOperator.loginPhone(phoneNumber, password, hash, new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onFailure(Throwable t) {
                dismissDialog();
                t.printStackTrace();
                showErrorDefault();
            }

            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissDialog();
                // A null result from getResponseData ends the callback silently, after the dialog
                // has already been closed.
                JSONObject responseDataObject = JsonUtil.getResponseData(response);
                if (responseDataObject == null) {
                    return;
                }
                try {
                    // Success needs both checks to pass. For example, status true with error_code
                    // 5 shows the server message, and a missing key throws JSONException, which
                    // shows the generic error.
                    boolean status = responseDataObject.getBoolean("status");
                    int errorCode = responseDataObject.getInt("error_code");
                    if (status && errorCode == 0) {
                        JSONObject data;
                        // The user fields may arrive nested under "data" or at the top level; both
                        // shapes are accepted.
                        if (responseDataObject.has("data")) {
                            data = responseDataObject.getJSONObject("data");
                        } else {
                            data = responseDataObject;
                        }
                        // Any JSONException thrown inside loginSuccess is caught below, so a
                        // malformed success response shows the generic error and the activity
                        // stays open.
                        loginSuccess(data);
                    } else {
                        showErrorWithMessage(responseDataObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDefault();
                }
            }
        });
    }

    private void loginSuccess(JSONObject data) throws JSONException {
        // token.access_token, user_id, username, email and require_update_password are all read as
        // arguments before apply() runs, so if any one is missing the exception stops the chain
        // and apply() is never called.
        JSONObject token = data.getJSONObject("token");
        encryptedPreferences.edit()
                .putString("accessToken", token.getString("access_token"))
                .putString("userId", data.getString("user_id"))
                .putString("userName", data.getString("username"))
                .putString("userEmail", data.getString("email"))
                .putString("loginType", loginType)
                .putBoolean("shouldUpdateInfo", data.getBoolean("require_update_password"))
                .putBoolean("isLogin", true).apply();
        GMOUserLoginResult loginResult = new GMOUserLoginResult();
        loginResult.setUserName(data.getString("username"));
        loginResult.setLoginType(loginType);
        loginResult.setUserId(data.getString("user_id"));
        loginResult.setEmail(data.getString("email"));
        loginResult.setAccessToken(token.getString("access_token"));
        // Records the host app's package name together with the user fields.
        loginResult.setPackageName(mContext.getPackageName());

        //Track event
        String eventName = loginType.equals("login_appota") ? "login_normal" : loginType;
        trackEventLogin(eventName, data.getString("user_id"));

        // Subscribers to the "LoginSuccess" tag receive the result, and only after that does this
        // activity finish.
        EventBus.getDefault().post(loginResult, "LoginSuccess");
        getActivity().finish();
    }

    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }

    /**
     * Sends the same event name to Firebase through GMOFBEventTracking and to the server with an
     * empty value.
     */
    private void trackEventLogin(String loginType, String userId) {
        GMOFBEventTracking.trackEventLogin(mFirebaseAnalytics, loginType, userId);
        saveEventTracking(loginType, "");
    }

    private void saveEventTracking(String eventName, String value) {
        // Both callbacks are empty, so the login flow neither waits for this request nor reacts
        // when it fails. Unlike the other requests, this callback is built without TAG.
        networkOperator.saveEventTracking(eventName, value, new CancelableCallback<ResponseBody>() {
            @Override
            public void onFailure(Throwable t) {

            }

            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {

            }
        });
    }
}
