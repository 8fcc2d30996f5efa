/*
 * Takes the phone number passed in its arguments, asks for the OTP sent to it, and verifies that
 * code with the server. The resend link repeats the check-phone request with a freshly computed
 * hash and, on error_code 0, shows a confirmation dialog while staying on this screen. Submitting
 * hashes the device id, phone number and OTP, then calls verifyPhone. On error_code 0 that call
 * opens the register screen through BaseActivity with the same number and finishes this activity;
 * other codes show the server message. One progress dialog covers both requests and is dismissed
 * at the start of every callback.
 */
package com.selrifen.v5.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BaseActivity;
import com.selrifen.v5.ui.BaseFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginPhoneOTPFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = LoginPhoneOTPFragment.class.getSimpleName();
    private Button btnBack, btnSubmit;
    private EditText editOTP;
    private TextView tvSendOTP, tvResendOTP;
    private ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RelativeLayout powered;

    //Private
    private String phoneNumber;
    private String loginType = "login_phone";

    private NetworkOperator networkOperator;

    public LoginPhoneOTPFragment() {

    }

    /**
     * Stores the number in the arguments Bundle; onCreate depends on it, because without arguments
     * getArguments() returns null there and the call throws.
     */
    public static LoginPhoneOTPFragment NewInstance(String phoneNumber) {
        Bundle bundle = new Bundle();
        bundle.putString("phoneNumber", phoneNumber);
        LoginPhoneOTPFragment fragmentLoginPhoneOTP = new LoginPhoneOTPFragment();
        fragmentLoginPhoneOTP.setArguments(bundle);
        return fragmentLoginPhoneOTP;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, before onCreateView uses it in the prompt text and in the resend hash.
        phoneNumber = getArguments().getString("phoneNumber");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_login_phone_otp, container, false);
        ButterKnife.bind(this, mParent);
        //View
        btnBack = ButterKnife.findById(mParent, R.id.btnBack);
        btnSubmit = ButterKnife.findById(mParent, R.id.com_gamota_button_submit);
        editOTP = ButterKnife.findById(mParent, R.id.com_gamota_edit_otp);
        tvSendOTP = ButterKnife.findById(mParent, R.id.tvSendOTP);
        tvResendOTP = ButterKnife.findById(mParent, R.id.tvResendOTP);
        powered = ButterKnife.findById(mParent, R.id.powered);

        if (!preferenceHelper.getAWStatus()) {
            powered.setVisibility(View.GONE);
        } else {
            powered.setVisibility(View.VISIBLE);
        }

        //Event
        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // The prompt shows the full number as received, including the country code prefix added on
        // the previous screen.
        tvSendOTP.setText(String.format("Mã OTP gửi đến số điện thoại %s", phoneNumber));
        // fromHtml renders the two font spans as differently coloured text, but the click target
        // is the whole TextView, not just the second span.
        tvResendOTP.setText(Html.fromHtml("<font color=\"#8590A6\">Bạn chưa nhận được mã? </font> <font color=\"#0090D3\">Gửi lại</font>"));
        // Resend is wired here rather than through onClick, and it rebuilds the check-phone hash
        // from the same inputs LoginPhoneFragment uses: the device id and the phone number.
        tvResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String hash = Util.generateHashCheckPhone(Util.getAppotaDeviceId(encryptedPreferences), phoneNumber);
                checkPhone(hash);
            }
        });
        return mParent;
    }

    @Override
    public void loadData() {

    }

    /**
     * Sends the same request as the phone-entry screen, but success here only confirms that a code
     * was sent. Every non-zero code, including 501, shows the server message instead of
     * navigating.
     */
    private void checkPhone(String hash) {
        if(!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }
        showDialog();
        networkOperator.checkPhone(phoneNumber, hash, new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onFailure(Throwable t) {
                dismissDialog();
                t.printStackTrace();
                showErrorDefault();
            }

            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissDialog();
                if(response == null || response.body() == null) {
                    return;
                }
                try {
                    JSONObject responseDataObject = new JSONObject(response.body().string());
                    if (responseDataObject == null) {
                        return;
                    }
                    try {
                        int errorCode = responseDataObject.getInt("error_code");
                        if (errorCode == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            // Non-cancelable, so only the OK button closes it; its null listener
                            // does nothing beyond dismissing the dialog.
                            builder.setCancelable(false);
                            builder.setMessage("Đã gửi mã OTP!").setPositiveButton("OK", null).show();
                        } else {
                            showErrorWithMessage(responseDataObject.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorDefault();
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    showErrorDefault();
                }
            }
        });
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        // The user cannot cancel the dialog, so it closes only when a callback calls
        // dismissDialog.
        progressDialog.setCancelable(false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            // Back finishes the host activity instead of popping a fragment.
            getActivity().finish();
        } else if (id == R.id.com_gamota_button_submit) {
            doSubmitOTP();
        }
    }

    private void doSubmitOTP() {
        // An empty OTP gets focus and an inline error, and no request is sent.
        if (TextUtils.isEmpty(editOTP.getText().toString())) {
            editOTP.setFocusableInTouchMode(true);
            editOTP.requestFocus();
            editOTP.setError("OTP không được trống");
            return;
        }
        // The hash is built from the device id, the phone number and the exact OTP text, and that
        // same text is then sent. Both values are read from editOTP in sequence on the UI thread.
        String hash = Util.generateHashVerifyPhone(Util.getAppotaDeviceId(encryptedPreferences), phoneNumber,
                editOTP.getText().toString());
        verifyPhone(phoneNumber, editOTP.getText().toString(), hash);
    }

    /**
     * The phoneNumber parameter shadows the field, so the callback names the field explicitly;
     * doSubmitOTP passes the field, so both hold the same value.
     */
    private void verifyPhone(String phoneNumber, String otp, String hash) {
        if(!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }
        showDialog();
        networkOperator.verifyPhone(phoneNumber, otp, hash, new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onFailure(Throwable t) {
                dismissDialog();
                t.printStackTrace();
                showErrorDefault();
            }

            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissDialog();
                // If getResponseData yields null, the callback returns without showing any
                // message.
                JSONObject responseDataObject = JsonUtil.getResponseData(response);
                if (responseDataObject == null) {
                    return;
                }
                try {
                    // Only error_code 0 advances. A missing "error_code" or "message" throws
                    // JSONException, which is caught below and shows the generic error.
                    if (responseDataObject.getInt("error_code") == 0) {
                        // A verified number continues to the register screen, and finishing this
                        // activity keeps the OTP screen out of the way when the user goes back.
                        Intent intent = new Intent(mContext, BaseActivity.class);
                        intent.putExtra("fragment", "LoginPhoneRegisterFragment");
                        intent.putExtra("phoneNumber", LoginPhoneOTPFragment.this.phoneNumber);
                        mContext.startActivity(intent);
                        getActivity().finish();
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
}
