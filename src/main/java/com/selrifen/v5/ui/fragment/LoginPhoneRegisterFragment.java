/*
 * Registers an account for a phone number that the caller passes in, asking the user for a
 * password, email and full name. NewInstance stores the number in the arguments, onCreate reads it
 * back, and onCreateView shows it. The submit button checks the fields, builds a signature and
 * sends the registration through NetworkOperator. A successful reply is saved to
 * encryptedPreferences and recorded in Firebase Analytics and the tracking endpoint. The result is
 * then posted on the EventBus under "LoginSuccess" and the host activity is finished. The network
 * operator, progress dialog and analytics instance used by every request come from initVariables.
 */
package com.selrifen.v5.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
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

import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginPhoneRegisterFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LoginPhoneRegisterFragment";
    private Button btnBack;
    private Button btnSubmit;
    private EditText editPhone;
    private EditText editPassword;
    private EditText editEmail;
    private EditText editFullname;
    private NetworkOperator networkOperator;
    private ProgressDialog progressDialog;
    /**
     * Set once in onCreate from the "phoneNumber" argument. This value, not the text in editPhone,
     * is what registerPhone sends and what the signature covers.
     */
    private String phoneNumber;
    /**
     * Written to preferences and to the login result. With this value, trackEventLogin receives
     * "login_phone" unchanged.
     */
    private String loginType = "login_phone";
    private RelativeLayout powered;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Stores the number under the "phoneNumber" key that onCreate reads. A fragment created
     * without these arguments has null from getArguments() there.
     */
    public static LoginPhoneRegisterFragment NewInstance(String number) {
        Bundle args = new Bundle();
        args.putString("phoneNumber", number);
        LoginPhoneRegisterFragment fragment = new LoginPhoneRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getArguments().getString("phoneNumber");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_login_phone_register, container, false);
        ButterKnife.bind(this, mParent);
        btnBack = ButterKnife.findById(mParent, R.id.btnBack);
        btnSubmit = ButterKnife.findById(mParent, R.id.com_gamota_button_submit);
        editPhone = ButterKnife.findById(mParent, R.id.com_gamota_edit_phone);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_edit_password);
        editEmail = ButterKnife.findById(mParent, R.id.com_gamota_edit_email);
        editFullname = ButterKnife.findById(mParent, R.id.com_gamota_edit_fullname);

        powered = ButterKnife.findById(mParent, R.id.powered);
        // The powered-by footer is shown only when getAWStatus() is true.
        if (!preferenceHelper.getAWStatus()) {
            powered.setVisibility(View.GONE);
        } else {
            powered.setVisibility(View.VISIBLE);
        }

        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // Prefills the phone field with the number from the arguments. The field's text is never
        // read back.
        editPhone.setText(phoneNumber);
        return mParent;
    }

    @Override
    public void initVariables() {
        // The submit path and both callbacks use these three objects. The dialog is
        // non-cancelable, so the user can't dismiss it while a request runs.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            // Back closes the whole host activity, not just this fragment.
            getActivity().finish();
        } else if (id == R.id.com_gamota_button_submit) {
            doSubmitRegister();
        }
    }

    private void doSubmitRegister() {
        // Matches any single whitespace character. find() searches the whole password, so "abc
        // def" is rejected and "abcdef" passes.
        Pattern pattern = Pattern.compile("\\s");
        // Checks run in this order: password empty, password whitespace, email empty, email
        // format. The first failure focuses its field, sets an error and returns, so only one
        // error shows at a time. Full name is never checked and may be empty.
        if (TextUtils.isEmpty(editPassword.getText().toString())) {
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError("Password không được trống");
            return;
        }
        if (pattern.matcher(editPassword.getText().toString()).find()) {
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.password_contain_white_space));
            return;
        }
        if (TextUtils.isEmpty(editEmail.getText().toString())) {
            editEmail.setFocusableInTouchMode(true);
            editEmail.requestFocus();
            editEmail.setError(mContext.getString(R.string.email_empty));
            return;
        }
        if(!android.util.Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches()){
            editEmail.setFocusableInTouchMode(true);
            editEmail.requestFocus();
            editEmail.setError(mContext.getString(R.string.email_invalid));
            return;
        }
        // Util derives the signature from the device id kept in encryptedPreferences, the phone
        // number and the password. Any change to these inputs needs a new signature.
        String signature = Util.generateHashRegisterPhone(Util.getAppotaDeviceId(encryptedPreferences), phoneNumber,editPassword.getText().toString());
        registerPhone(phoneNumber,editPassword.getText().toString(),editEmail.getText().toString(),editFullname.getText().toString(),signature);
    }

    private void registerPhone(String phoneNumber,String password,String email,String fullname,String signature) {
        // Without a connection, a generic toast is shown and neither the dialog nor a request
        // starts.
        if (!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }
        // Each callback path dismisses this dialog first, since the user can't cancel it.
        showDialog();
        networkOperator.registerPhone(phoneNumber,password,email,fullname,signature, new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissDialog();

                JSONObject jRes = JsonUtil.getResponseData(response);
                // When getResponseData returns null, the dialog is closed and no message is shown.
                if (jRes != null) {
                    try {
                        boolean status = jRes.getBoolean("status");
                        int errorCode = jRes.getInt("error_code");
                        // Success needs both status true and error_code 0. Any other pair shows
                        // the server's "message" text.
                        if (status && errorCode == 0) {
                            JSONObject data;
                            // The account fields may come under "data" or at the top level; either
                            // object goes to loginSuccess.
                            if (jRes.has("data")) {
                                data = jRes.getJSONObject("data");
                            } else {
                                data = jRes;
                            }
                            loginSuccess(data);
                        } else {
                            showErrorWithMessage(jRes.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorDefault();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                dismissDialog();
                error.printStackTrace();
                showErrorDefault();
            }
        });
    }

    /**
     * Needs token.access_token, user_id, username, email and require_update_password. Every getter
     * in the editor chain runs before apply, so a missing key throws and nothing is saved.
     */
    private void loginSuccess(JSONObject jObj) throws JSONException {
        String userId, username, email;
        JSONObject jToken;
        jToken = jObj.getJSONObject("token");
        userId = jObj.getString("user_id");
        username = jObj.getString("username");
        email = jObj.getString("email");
        encryptedPreferences.edit()
                .putString("accessToken", jToken.getString("access_token"))
                .putString("userId", userId)
                .putString("userName", username)
                .putString("userEmail", email)
                .putString("loginType", loginType)
                .putBoolean("shouldUpdateInfo", jObj.getBoolean("require_update_password"))
                .putBoolean("isLogin", true)
                .apply();
        GMOUserLoginResult loginResult = new GMOUserLoginResult();
        loginResult.setUserName(jObj.getString("username"));
        loginResult.setLoginType(loginType);
        loginResult.setUserId(jObj.getString("user_id"));
        loginResult.setEmail(jObj.getString("email"));
        loginResult.setAccessToken(jToken.getString("access_token"));
        loginResult.setPackageName(mContext.getPackageName());

        String type;
        // Maps "login_appota" to "login_normal" for tracking. Any other type passes through as is.
        if (loginType.equals("login_appota")) {
            type = "login_normal";
        } else {
            type = loginType;
        }
        trackEventLogin(type, jObj.getString("user_id"));

        // Subscribers to the "LoginSuccess" tag receive the result before the activity closes.
        EventBus.getDefault().post(loginResult, "LoginSuccess");
        getActivity().finish();
    }

    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showDialog() {
        // The isShowing checks let show and dismiss be called repeatedly without error.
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

    /*Event*/
    private void trackEventLogin(String type, String userId) {
        // Logs the login to Firebase Analytics, then sends the same event name to the server with
        // an empty value.
        GMOFBEventTracking.trackEventLogin(mFirebaseAnalytics, type, userId);
        saveEventTracking(type, "");
    }

    private void saveEventTracking(String eventName, String value) {
        // Both callbacks are empty, so the tracking result is ignored either way.
        networkOperator.saveEventTracking(eventName, value, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
    }
}
