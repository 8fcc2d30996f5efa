/*
 * Checks the two fields and the network in turn, shows a progress dialog and sends the login
 * through NetworkOperator, whose answer arrives on the main thread. A successful answer is saved
 * to the encrypted preferences and turned into a GMOUserLoginResult. It is then tracked with
 * Firebase and the server's event endpoint, posted under "LoginSuccess", and the activity is
 * finished. Any other answer or failure closes the dialog and shows a toast.
 */
package com.selrifen.v5.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.selrifen.v5.ui.BaseActivity;
import com.selrifen.v5.ui.BaseFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Entry's login tab: username and password login, and the way to phone login. A login stores the
 * session, tracks it and reports it through EventBus.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LoginFragment";
    private EditText editUserName;
    private EditText editPassword;
    private ProgressDialog progressDialog;
    private NetworkOperator networkOperator;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void initVariables() {
        // Also refreshes the client when the stored API URL has changed since the last init.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void loadData() {
        progressDialog = new ProgressDialog(mContext);
        // Not cancelable, so the user can't leave the dialog while a request is running; every
        // callback path dismisses it.
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_login, container, false);
        editUserName = ButterKnife.findById(mParent, R.id.com_gamota_edit_username);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_edit_password);
        ButterKnife.findById(mParent, R.id.com_gamota_btn_login).setOnClickListener(this);
        ButterKnife.findById(mParent, R.id.com_gamota_btn_login_phone).setOnClickListener(this);
        setLanguage(preferenceHelper.getLang());
        return mParent;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.com_gamota_btn_login) {
            doLogin();
        } else if (v.getId() == R.id.com_gamota_btn_login_phone) {
            // The phone flow takes this screen's place, as each of its steps does.
            Intent intent = new Intent(mContext, BaseActivity.class);
            intent.putExtra("fragment", "LoginPhoneFragment");
            mContext.startActivity(intent);
            getActivity().finish();
        }
    }

    private void doLogin() {
        // The checks run in order and stop at the first empty field, so only one error shows at a
        // time. Touch-mode focus is enabled before requestFocus so the cursor can land there.
        if (TextUtils.isEmpty(editUserName.getText().toString())) {
            editUserName.setFocusableInTouchMode(true);
            editUserName.requestFocus();
            editUserName.setError(mContext.getString(R.string.username_empty));
            return;
        }
        if (TextUtils.isEmpty(editPassword.getText().toString())) {
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.password_empty));
            return;
        }
        // Checked before the dialog appears, so nothing needs dismissing on this path.
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.no_network_connection));
            return;
        }
        showDialog();
        networkOperator.login(editUserName.getText().toString(), editPassword.getText().toString(), new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissDialog();
                JSONObject jRes = JsonUtil.getResponseData(response);
                if (jRes == null) {
                    showErrorDefault();
                    return;
                }
                try {
                    // Both conditions must hold: an answer with status true but error_code 5 shows
                    // the server's message instead. A missing status, error_code or message throws
                    // JSONException and falls through to the default error.
                    if (jRes.getBoolean("status") && jRes.getInt("error_code") == 0) {
                        // The session fields are read from "data" when the answer has it, and
                        // otherwise from the top level of the answer.
                        loginSuccess(jRes.has("data") ? jRes.getJSONObject("data") : jRes);
                    } else {
                        ErrorNotifier.showErrorToast(mContext, jRes.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDefault();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed request gets the same default message as an unreadable answer.
                dismissDialog();
                showErrorDefault();
            }
        });
    }

    /**
     * Every key is read before apply(), so a missing key stores nothing.
     */
    private void loginSuccess(JSONObject jObj) throws JSONException {
        encryptedPreferences.edit()
                .putString("accessToken", jObj.getString("access_token"))
                .putString("userId", jObj.getString("user_id"))
                .putString("userName", jObj.getString("username"))
                .putString("userEmail", jObj.getString("email"))
                .putString("loginType", "login_appota")
                .putBoolean("shouldUpdateInfo", jObj.getBoolean("require_update_password"))
                .putBoolean("isLogin", true)
                .apply();
        // Built after apply, which updates the in-memory preferences at once, so it reads the
        // session just stored.
        GMOUserLoginResult loginResult = createLoginResult();

        GMOFBEventTracking.trackEventLogin(mFirebaseAnalytics, "login_normal", loginResult.getUserId());
        // Sent after the session is stored, so fields() attaches the new access token to this
        // request.
        networkOperator.saveEventTracking("login_normal", "", new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "saveEventTracking|" + response.code());
            }

            @Override
            public void onFailure(Throwable t) {
                // Tracking never affects the login; CancelableCallback has logged the failure.
                Log.d(TAG, "saveEventTracking failed");
            }
        });

        // This code runs on the main thread, so EventBus calls the subscribers before finish runs.
        EventBus.getDefault().post(loginResult, "LoginSuccess");
        getActivity().finish();
    }

    private void showDialog() {
        // The guards keep show and dismiss from repeating when the dialog is already in that
        // state.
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
        ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_error));
    }
}
