/*
 * Registers a username account and then logs straight in with it. doRegister validates username,
 * password, email and confirmation in turn, then register posts them through NetworkOperator. When
 * the reply reports success, login sends a second request with the returned username and the typed
 * password. That reply goes to loginSuccess, which stores the session in encryptedPreferences,
 * records a sign-up in Firebase Analytics, posts the result on the EventBus under "LoginSuccess"
 * and finishes the activity. The progress dialog is shown and dismissed around each of the two
 * requests.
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

public class RegisterFragment extends BaseFragment {
    private static final String TAG = "RegisterFragment";
    private EditText editUserName;
    private EditText editPassword;
    private EditText editConfirmPassword;
    private EditText editEmail;
    private Button btnRegister;
    private ProgressDialog progressDialog;
    private int firstLogin;
    /**
     * Written to preferences and to the login result. login reassigns the same value before its
     * request.
     */
    private String loginType = "login_appota";
    private NetworkOperator networkOperator;
    private FirebaseAnalytics mFirebaseAnalytics;
    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public void initVariables() {
        firstLogin = encryptedPreferences.getInt("firstLogin", 0);
        // The network operator, non-cancelable dialog and analytics instance are built here and
        // used by every request below.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_register, container, false);
        ButterKnife.bind(this, mParent);
        editUserName = ButterKnife.findById(mParent, R.id.com_gamota_edit_username);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_editPassword);
        editConfirmPassword = ButterKnife.findById(mParent, R.id.com_gamota_editConfirmPassword);
        editEmail = ButterKnife.findById(mParent, R.id.com_gamota_edit_email);

        btnRegister = ButterKnife.findById(mParent, R.id.com_gamota_btn_register);
        // The only action on this screen; it starts validation and, if every check passes, the
        // network requests.
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
        setLanguage(preferenceHelper.getLang());

        return mParent;
    }

    @Override
    public void loadData() {

    }

    private void doRegister() {
        // Matches one whitespace character anywhere in the password when used with find().
        Pattern pattern = Pattern.compile("\\s");
        // Username length must be 6 to 16 inclusive: 5 or 17 characters fail, while 6 and 16 pass.
        // Spaces and other characters in the username are not checked.
        if (editUserName.getText().toString().length() < 6 || editUserName.getText().toString().length() > 16) {
            editUserName.setFocusableInTouchMode(true);
            editUserName.requestFocus();
            editUserName.setError(mContext.getString(R.string.username_characters));
            return;
        }
        // At least six characters, with no upper limit. An empty password fails here, before the
        // whitespace check.
        if (editPassword.getText().toString().length() < 6) {
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.password_characters));
            return;
        }
        if (pattern.matcher(editPassword.getText().toString()).find()) {
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.password_contain_white_space));
            return;
        }
        // The email checks mirror the phone flow: empty first, then a full EMAIL_ADDRESS match.
        if (TextUtils.isEmpty(editEmail.getText().toString())) {
            editEmail.setFocusableInTouchMode(true);
            editEmail.requestFocus();
            editEmail.setError(mContext.getString(R.string.email_empty));
            return;
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches()) {
            editEmail.setFocusableInTouchMode(true);
            editEmail.requestFocus();
            editEmail.setError(mContext.getString(R.string.email_invalid));
            return;
        }
        // The confirmation must equal the password exactly. It is checked last, so a mismatch
        // appears only once every other field passes.
        if (!editPassword.getText().toString().equals(editConfirmPassword.getText().toString())) {
            editConfirmPassword.setFocusableInTouchMode(true);
            editConfirmPassword.requestFocus();
            editConfirmPassword.setError(mContext.getString(R.string.password_not_match));
            return;
        }
        register();
    }

    private void register() {
        // Without a connection, only the generic toast appears and nothing is sent.
        if (!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }
        showDialog();
        // The field values are read when the request starts. The callback reads the password field
        // again later, so login uses whatever it holds at that moment.
        networkOperator.register(editUserName.getText().toString(), editPassword.getText().toString(), editEmail.getText().toString(), new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissDialog();
                JSONObject jRes = JsonUtil.getResponseData(response);
                // A null response body leaves the screen with the dialog closed and no message.
                if (jRes != null) {
                    try {
                        boolean status = jRes.getBoolean("status");
                        int errorCode = jRes.getInt("error_code");
                        if (status && errorCode == 0) {
                            // On success, logs in at once with the username the server returns and
                            // the typed password, which starts a second request.
                            login(jRes.getString("username"), editPassword.getText().toString());
                        } else {
                            showErrorWithMessage(jRes.getString("message"));
                        }
                    } catch (Exception e) {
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

    private void login(String userName, String password) {
        if (!Util.isNetworkConnected(mContext)) {
            // Here a missing connection shows an error dialog rather than the toast that register
            // uses.
            ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.no_network_connection));
            return;
        }
        // register's callback already dismissed the dialog, so it is shown again for the login
        // request.
        showDialog();
        loginType = "login_appota";
        networkOperator.login(userName, password, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissDialog();
                JSONObject jRes = JsonUtil.getResponseData(response);
                if (jRes != null) {
                    try {
                        boolean status = jRes.getBoolean("status");
                        int errorCode = jRes.getInt("error_code");
                        if (status && errorCode == 0) {
                            JSONObject data;
                            // As with registration by phone, the account fields may sit under
                            // "data" or at the top level.
                            if (jRes.has("data")) {
                                data = jRes.getJSONObject("data");
                            } else {
                                data = jRes;
                            }
                            loginSuccess(data);
                        } else {
                            showErrorWithMessage(jRes.getString("message"));
                        }
                    } catch (Exception e) {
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
     * Reads access_token directly from the object, not from a nested "token". A missing key throws
     * before apply, so nothing is stored and the caller's catch shows the generic toast.
     */
    private void loginSuccess(JSONObject jObj) throws JSONException {
        encryptedPreferences.edit()
                .putString("accessToken", jObj.getString("access_token"))
                .putString("userId", jObj.getString("user_id"))
                .putString("userName", jObj.getString("username"))
                .putString("userEmail", jObj.getString("email"))
                .putString("loginType", loginType)
                .putBoolean("isLogin", true)
                .apply();
        GMOUserLoginResult loginResult = new GMOUserLoginResult();
        loginResult.setUserName(jObj.getString("username"));
        loginResult.setLoginType(loginType);
        loginResult.setUserId(jObj.getString("user_id"));
        loginResult.setEmail(jObj.getString("email"));
        loginResult.setAccessToken(jObj.getString("access_token"));
        loginResult.setPackageName(mContext.getPackageName());
        // Records a sign-up event, not a login event, even though this follows a login request.
        GMOFBEventTracking.trackSignUp(mFirebaseAnalytics);

        // Subscribers to "LoginSuccess" get the result, then the host activity closes.
        EventBus.getDefault().post(loginResult, "LoginSuccess");
        getActivity().finish();
    }

    private void showDialog() {
        // The isShowing checks make repeated show and dismiss calls harmless across the two
        // chained requests.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }

}
