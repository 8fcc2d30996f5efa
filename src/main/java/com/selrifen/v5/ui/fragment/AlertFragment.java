/*
 * Shows a text popup described by a JSON string. A factory stores the JSON and an action type in
 * the fragment arguments, onCreate reads them back, and onCreateView parses the JSON to set the
 * title, the body text, which of the OK and Cancel buttons appear, and an optional link. Fields
 * filled while parsing (the OK flag, the link and the alert id) are read later by the click and
 * checkbox handlers, so onCreateView must have run before any tap. Taps record an analytics event
 * and usually finish the host activity. Ticking the checkbox stores a skip-for-today flag and a
 * timestamp under the alert id, then finishes.
 */
package com.selrifen.v5.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.ui.BaseFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertFragment extends BaseFragment implements View.OnClickListener {
    private Button btnClose;
    private TextView tvAlertNativeContent;
    private Button dialogButtonOK;
    private Button dialogButtonCancel;
    private LinearLayout dialogButton;
    private ScrollView scrollView;
    private CheckBox checkBoxShowToday;
    /**
     * Raw popup JSON from the arguments; when null or empty nothing is parsed and the layout keeps
     * its default visibilities.
     */
    private String jsonStringData;
    private String actionType;
    private String alertID;
    /**
     * Value of the ok key from the button data; it stays 0 when absent, which the OK handler
     * treats like any value other than 1.
     */
    private int btnOKData;
    private GamotaPreferencesHelper preferenceHelper;
    private long mLastClickTime = 0L;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Link from the native object's url key; set to "" when the key is missing and left null when
     * the button data is empty, and TextUtils.isEmpty makes the OK handler skip the browser in
     * both cases.
     */
    private String urlAlertNativeData;

    /**
     * Puts the JSON and the action type into the argument bundle so they survive the fragment
     * being recreated; create the fragment this way, because onCreate reads both keys back.
     */
    public static AlertFragment NewInstance(String strJsonData, String actionType) {
        Bundle bundle = new Bundle();
        bundle.putString("jsonStringData", strJsonData);
        bundle.putString("actionType", actionType);
        AlertFragment fragment = new AlertFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        jsonStringData = bundle.getString("jsonStringData");
        actionType = bundle.getString("actionType");
        // Kept in a field because the checkbox listener and the language step at the end of
        // onCreateView both use it.
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(this.mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_alert, container, false);
        ButterKnife.bind(this, mParent);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        tvAlertNativeContent = ButterKnife.findById(mParent, R.id.tvAlertNativeContent);
        dialogButtonOK = ButterKnife.findById(mParent, R.id.dialogButtonOK);
        dialogButtonCancel = ButterKnife.findById(mParent, R.id.dialogButtonCancel);
        dialogButton = ButterKnife.findById(mParent, R.id.dialogButton);
        scrollView = ButterKnife.findById(mParent, R.id.scrollView);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
        // The close listener is set before parsing, so the popup can still be dismissed when the
        // JSON is empty or fails to parse.
        btnClose.setOnClickListener(this);
        checkBoxShowToday = ButterKnife.findById(mParent, R.id.com_gamota_checkbox_show_today);

        if (!TextUtils.isEmpty(jsonStringData)) {
            try {
                JSONObject jsonAlert = new JSONObject(jsonStringData);
                if (jsonAlert != null) {
                    if (jsonAlert.has("alertID")) {
                        alertID = jsonAlert.getString("alertID");
                    }

                    // The checkbox shows only when isNotShowToday is present and true; for example
                    // {"isNotShowToday": false} or a missing key hides it.
                    if (jsonAlert.has("isNotShowToday")) {
                        boolean status = jsonAlert.getBoolean("isNotShowToday");

                        if (status) {
                            checkBoxShowToday.setVisibility(View.VISIBLE);
                        } else {
                            checkBoxShowToday.setVisibility(View.GONE);
                        }
                    } else {
                        checkBoxShowToday.setVisibility(View.GONE);
                    }

                    // Only a non-empty native value fills the dialog; it is read as text and
                    // parsed again as its own object below.
                    if (jsonAlert.has("native")) {
                        String jsonAlertNativeData = jsonAlert.getString("native");

                        if (jsonAlertNativeData != null && !TextUtils.isEmpty(jsonAlertNativeData)) {
                            GMOFBEventTracking.trackPopup(mFirebaseAnalytics, "popup_open", "native");
                            tvAlertNativeContent.setVisibility(View.VISIBLE);
                            dialogButton.setVisibility(View.VISIBLE);

                            JSONObject jsonObject = new JSONObject(jsonAlertNativeData);
                            // title, content and button are required; a missing key throws
                            // JSONException, which skips the rest of the parsing, including the
                            // OK, Cancel and checkbox listeners.
                            String title = jsonObject.getString("title");
                            String content = jsonObject.getString("content");
                            // The title is shown as the text of the close button.
                            btnClose.setText(title);
                            tvAlertNativeContent.setText(content);

                            String buttonData = jsonObject.getString("button");

                            if (!TextUtils.isEmpty(buttonData)) {
                                JSONObject jsObj = new JSONObject(buttonData);

                                // Each button shows only for the value 1; any other number or a
                                // missing key hides it, so {"ok":1,"cancel":0} shows OK alone.
                                if (jsObj.has("ok")) {
                                    btnOKData = jsObj.getInt("ok");

                                    if (btnOKData == 1) {
                                        dialogButtonOK.setVisibility(View.VISIBLE);
                                    } else {
                                        dialogButtonOK.setVisibility(View.GONE);
                                    }
                                } else {
                                    dialogButtonOK.setVisibility(View.GONE);
                                }

                                if (jsObj.has("cancel")) {
                                    int cancel = jsObj.getInt("cancel");

                                    if (cancel == 1) {
                                        dialogButtonCancel.setVisibility(View.VISIBLE);
                                    } else {
                                        dialogButtonCancel.setVisibility(View.GONE);
                                    }
                                } else {
                                    dialogButtonCancel.setVisibility(View.GONE);
                                }

                                // The url is read from the native object, not from the button
                                // object.
                                if (jsonObject.has("url")) {
                                    urlAlertNativeData = jsonObject.getString("url");
                                } else {
                                    urlAlertNativeData = "";
                                }

                                // These listeners are set only when the button data is non-empty;
                                // otherwise OK and Cancel do nothing on tap.
                                dialogButtonOK.setOnClickListener(this);
                                dialogButtonCancel.setOnClickListener(this);
                            }

                            // CheckBox Show Today
                            checkBoxShowToday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Only ticking acts; unticking is ignored. The flag and the
                                    // current timestamp are stored under alertID, which is null
                                    // when the JSON had no alertID key.
                                    if (isChecked) {
                                        preferenceHelper.setIsNotShowToday(alertID, true);
                                        preferenceHelper.setTimeNotShowToday(alertID, Util.getTimeStamp());
                                        getActivity().finish();
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (JSONException e) {
                // The error is only printed; views changed before the failure keep their state and
                // the fragment is still shown.
                e.printStackTrace();
            }
        }

        // Runs whether or not parsing succeeded.
        Util.setLanguage(getContext(), preferenceHelper.getLang());
        return mParent;
    }

    @Override
    public void initVariables() {

    }

    @Override
    public void loadData() {

    }

    /**
     * Tells OK, Cancel and the close button apart by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialogButtonOK) {

            // With ok equal to 1 and a non-empty link, OK logs popup_click and opens the link in
            // the browser; in both branches OK finishes the activity unless the action type is
            // "check-update", in which case the popup stays open.
            if (btnOKData == 1) {
                if (!TextUtils.isEmpty(urlAlertNativeData)) {
                    GMOFBEventTracking.trackPopup(mFirebaseAnalytics, "popup_click", "native");
                    Util.openDefaultBrowser(getContext(), urlAlertNativeData);
                }

                if (!actionType.equals("check-update")) {
                    getActivity().finish();
                }
            } else {
                if (!actionType.equals("check-update")) {
                    getActivity().finish();
                }
            }

        } else if (id == R.id.dialogButtonCancel || id == R.id.com_gamota_btnClose) {
            // Cancel and the close button always log popup_close and close, whatever the action
            // type.
            GMOFBEventTracking.trackPopup(mFirebaseAnalytics, "popup_close", "native");
            getActivity().finish();
        }
    }
}
