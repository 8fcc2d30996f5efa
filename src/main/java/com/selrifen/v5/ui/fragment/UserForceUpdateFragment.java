/*
 * Collects a new email and password, checks them on the device, and sends them with the stored
 * access token through NetworkOperator to update the logged-in account. loadData reads the force
 * flag from the arguments, and onCreateView uses it to hide or show the close button. A submit
 * click runs doUpdate, which calls updateUserInfo only when every check passes. The non-cancelable
 * progress dialog from initVariables covers the request until the callback answers. On success the
 * new email is stored, shouldUpdateInfo is removed from encryptedPreferences and the host activity
 * finishes; every failure path shows a toast.
 */
package com.selrifen.v5.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BaseFragment;

import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * "UserInfo": changes the logged-in user's email and password. When forced (the server asked for
 * an update at login) the close button is hidden.
 */
public class UserForceUpdateFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Passed to CancelableCallback as the request's tag.
     */
    private static final String TAG = "UserForceUpdateFragment";
    private EditText editEmail;
    private EditText editPassword;
    private EditText editConfirmPassword;
    private ProgressDialog progressDialog;
    private NetworkOperator networkOperator;
    /**
     * Set in loadData; when true, the screen offers no close button, so it closes only after a
     * successful update.
     */
    private boolean isForceUpdate;

    /**
     * Putting the flag in the arguments Bundle lets it survive the fragment being recreated;
     * loadData reads it back under the same key.
     */
    public static UserForceUpdateFragment NewInstance(boolean isForceUpdate) {
        Bundle args = new Bundle();
        args.putBoolean("isForceUpdate", isForceUpdate);
        UserForceUpdateFragment fragment = new UserForceUpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
    }

    @Override
    public void loadData() {
        // Defaults to false when the key is absent, so a fragment built without NewInstance shows
        // the close button.
        isForceUpdate = getArguments().getBoolean("isForceUpdate", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_user_force_update, container, false);
        editEmail = ButterKnife.findById(mParent, R.id.com_gamota_edit_email);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_editPassword);
        editConfirmPassword = ButterKnife.findById(mParent, R.id.com_gamota_editConfirmPassword);
        View btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
        // GONE rather than INVISIBLE, so the hidden button also takes no layout space.
        btnClose.setVisibility(isForceUpdate ? View.GONE : View.VISIBLE);
        btnClose.setOnClickListener(this);
        ButterKnife.findById(mParent, R.id.com_gamota_button_submit).setOnClickListener(this);
        // Prefills the stored email, or leaves the field empty when none is stored.
        editEmail.setText(encryptedPreferences.getString("userEmail", ""));
        setLanguage(preferenceHelper.getLang());
        return mParent;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.com_gamota_btnClose) {
            // Finishes the whole host activity, not only this fragment.
            getActivity().finish();
        } else if (v.getId() == R.id.com_gamota_button_submit) {
            doUpdate();
        }
    }

    /**
     * RegisterFragment's rules, in its order: the first failing field gets the error.
     */
    private void doUpdate() {
        String password = editPassword.getText().toString();
        String email = editEmail.getText().toString();
        // The checks stop at the first failure, so only one field shows an error at a time; a
        // 5-character password with an empty email reports only the password. "abc def" is 7
        // characters long and passes the length check but fails on its space.
        if (password.length() < 6) {
            showFieldError(editPassword, R.string.password_characters);
        } else if (Pattern.compile("\\s").matcher(password).find()) {
            showFieldError(editPassword, R.string.password_contain_white_space);
        } else if (TextUtils.isEmpty(email)) {
            showFieldError(editEmail, R.string.email_empty);
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showFieldError(editEmail, R.string.email_invalid);
        } else if (!password.equals(editConfirmPassword.getText().toString())) {
            showFieldError(editConfirmPassword, R.string.password_not_match);
        } else {
            updateUserInfo(email, password);
        }
    }

    /**
     * The field is made focusable in touch mode first, otherwise requestFocus does nothing on a
     * touch screen and the error popup would not show at the field.
     */
    private void showFieldError(EditText field, int message) {
        field.setFocusableInTouchMode(true);
        field.requestFocus();
        field.setError(mContext.getString(message));
    }

    private void updateUserInfo(final String email, String password) {
        // When offline, no request is sent and no dialog is shown, only the generic error.
        if (!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }
        // The dialog cannot be cancelled, so it blocks input until onSuccess or onFailure
        // dismisses it.
        progressDialog.show();
        // Sends the stored access token, or an empty string if none is stored; email is final
        // because the callback stores it.
        networkOperator.updateUserInfo(encryptedPreferences.getString("accessToken", ""), email, password,
                new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                JSONObject jRes = JsonUtil.getResponseData(response);
                // A null result from JsonUtil gets the generic error, and nothing is stored.
                if (jRes == null) {
                    showErrorDefault();
                    return;
                }
                try {
                    // The update counts only when status is true and error_code is 0. The server's
                    // message is shown either way, so the user also sees why a refusal happened.
                    boolean updated = jRes.getBoolean("status") && jRes.getInt("error_code") == 0;
                    ErrorNotifier.showErrorToast(mContext, jRes.getString("message"));
                    if (updated) {
                        // The new email is stored so the next open prefills it, and
                        // shouldUpdateInfo is dropped in the same edit.
                        encryptedPreferences.edit()
                                .putString("userEmail", email)
                                .remove("shouldUpdateInfo")
                                .apply();
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDefault();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Dismissed here too, so a network failure does not leave the blocking dialog up.
                progressDialog.dismiss();
                showErrorDefault();
            }
        });
    }

    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_error));
    }
}
