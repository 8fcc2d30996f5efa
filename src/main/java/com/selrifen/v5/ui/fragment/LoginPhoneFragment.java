/*
 * Collects a phone number, prefixes it with the country code shown on a button, and asks the
 * server whether that number can log in. onCreateView registers the fragment on the EventBus so
 * that a "changeCountryCode" post from the country picker updates the code button, and
 * onDestroyView unregisters it. Submitting builds phoneNumber, hashes it with the device id and
 * calls checkPhone. Its callback opens the OTP screen on error_code 0 or the password screen on
 * 501, passing the number through BaseActivity extras and finishing this activity; any other code
 * shows the server's message.
 */
package com.selrifen.v5.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.CountryCode;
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

public class LoginPhoneFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = LoginPhoneFragment.class.getSimpleName();

    private Button btnBack, btnSubmit, btnCountryCode;
    private EditText editPhone;
    private ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RelativeLayout powered;

    //Private
    private String phoneNumber;

    private NetworkOperator networkOperator;

    public LoginPhoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_login_phone, container, false);
        ButterKnife.bind(this, mParent);
        // Paired with unregister in onDestroyView; without this registration onChangeCountryCode
        // never receives the picker's result.
        EventBus.getDefault().register(this);
        //View
        btnBack = ButterKnife.findById(mParent, R.id.btnBack);
        btnSubmit = ButterKnife.findById(mParent, R.id.com_gamota_button_submit);
        btnCountryCode = ButterKnife.findById(mParent, R.id.com_gamota_btn_country_code);
        editPhone = ButterKnife.findById(mParent, R.id.com_gamota_edit_phone);
        powered = ButterKnife.findById(mParent, R.id.powered);

        // The "powered" banner is shown only when the preference helper's AW status is true.
        if (!preferenceHelper.getAWStatus()) {
            powered.setVisibility(View.GONE);
        } else {
            powered.setVisibility(View.VISIBLE);
        }

        //Event
        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnCountryCode.setOnClickListener(this);
        return mParent;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initVariables() {
        // checkPhone dereferences networkOperator and showDialog uses progressDialog, so this
        // setup must have run before any submit.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        // The dialog can't be cancelled by the user, so it closes only through dismissDialog in a
        // request callback.
        progressDialog.setCancelable(false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            // Back closes the whole host activity, not just this fragment.
            getActivity().finish();
        } else if (id == R.id.com_gamota_button_submit) {
            doSubmitPhone();
        } else if (id == R.id.com_gamota_btn_country_code) {
            // The picker opens as a separate BaseActivity, and its choice comes back through the
            // "changeCountryCode" EventBus tag rather than as an activity result.
            Intent intent = new Intent(mContext, BaseActivity.class);
            intent.putExtra("fragment", "CountryCodeFragment");
            mContext.startActivity(intent);
        }
    }

    private void doSubmitPhone() {
        // An empty field gets focus and an inline error, and the method stops before any network
        // work.
        if (TextUtils.isEmpty(editPhone.getText().toString())) {
            editPhone.setFocusableInTouchMode(true);
            editPhone.requestFocus();
            editPhone.setError("Số điện thoại không được trống");
            return;
        }
        String phone = editPhone.getText().toString();
        // One leading zero is dropped so that the national form joins the country code. For
        // example, button text "+44" with input "07700" becomes "+447700", while "00123" becomes
        // "+440123" because only one zero is removed. getNumericValue also accepts non-ASCII zero
        // digits.
        char firstPhoneCharacter = editPhone.getText().toString().charAt(0);
        if (Character.isDigit(firstPhoneCharacter) && Character.getNumericValue(firstPhoneCharacter) == 0) {
            phone = editPhone.getText().toString().substring(1);
        }
        phoneNumber = String.format("%s%s", btnCountryCode.getText().toString(), phone);
        // The hash covers the device id and the complete phoneNumber, so it has to be computed
        // after phoneNumber is assigned.
        String hash = Util.generateHashCheckPhone(Util.getAppotaDeviceId(encryptedPreferences), phoneNumber);
        checkPhone(hash);
    }

    private void checkPhone(String hash) {
        // When offline, a generic error toast is shown and no dialog or request is started.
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
                // Dismissing first means every path below, including the silent early return and
                // the error branches, leaves the dialog closed.
                dismissDialog();
                // A null response or body ends here with no toast at all.
                if(response == null || response.body() == null) {
                    return;
                }
                try {
                    // Reading the body can throw IOException and malformed text throws
                    // JSONException; both reach the outer catch and show the generic error.
                    JSONObject responseDataObject = new JSONObject(response.body().string());
                    if (responseDataObject == null) {
                        return;
                    }
                    try {
                        // A missing or non-integer error_code throws here and is caught by the
                        // inner handler, which shows the generic error.
                        int errorCode = responseDataObject.getInt("error_code");
                        Intent intent;
                        // Both recognised codes carry phoneNumber to the next screen and finish
                        // this activity, so going back from there does not return to phone entry.
                        if (errorCode == 0) {
                            intent = new Intent(mContext, BaseActivity.class);
                            intent.putExtra("fragment", "LoginPhoneOTPFragment");
                            intent.putExtra("phoneNumber", phoneNumber);
                            mContext.startActivity(intent);
                            getActivity().finish();
                        } else if (errorCode == 501) {
                            intent = new Intent(mContext, BaseActivity.class);
                            intent.putExtra("fragment", "LoginPhonePasswordFragment");
                            intent.putExtra("phoneNumber", phoneNumber);
                            mContext.startActivity(intent);
                            getActivity().finish();
                        } else {
                            // Any other code shows the server's "message"; if that key is missing,
                            // getString throws and the generic error appears instead.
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

    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showDialog() {
        // The isShowing checks make show and dismiss no-ops when repeated, so a second tap or a
        // late callback neither stacks nor re-dismisses the dialog.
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
     * Only the button text stores the chosen code, and doSubmitPhone reads it back from there when
     * building phoneNumber.
     */
    @Subscriber(tag = "changeCountryCode")
    private void onChangeCountryCode(CountryCode countryCode) {
        btnCountryCode.setText(countryCode.getCode());
    }
}
