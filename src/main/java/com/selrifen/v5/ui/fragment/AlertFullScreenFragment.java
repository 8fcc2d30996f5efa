/*
 * Shows a full-screen web popup. A factory stores the alert JSON, an action type and HTML text in
 * the arguments, and onCreate reads them back. onCreateView parses the JSON for the alert id, the
 * checkbox visibility and a page url, which it passes to initWebView from BaseWebViewFragment. The
 * close button and the skip-for-today checkbox both finish the host activity; the checkbox first
 * stores a flag and a timestamp under the alert id.
 */
package com.selrifen.v5.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.ui.BaseWebViewFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertFullScreenFragment extends BaseWebViewFragment implements View.OnClickListener {
    private String TAG = AlertFullScreenFragment.class.getSimpleName();

    private ImageButton btnClose;
    private ScrollView scrollView;
    private CheckBox checkBoxShowToday;
    private String jsonStringData;
    private String actionType;
    private String htmlData;
    private String alertID;
    private GamotaPreferencesHelper preferenceHelper;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The bundle keys must match the ones onCreate reads back.
     */
    public static AlertFullScreenFragment NewInstance(String jsonStringData, String actionType, String htmlData) {
        Bundle bundle = new Bundle();
        bundle.putString("jsonStringData", jsonStringData);
        bundle.putString("actionType", actionType);
        bundle.putString("htmlData", htmlData);
        AlertFullScreenFragment fragment = new AlertFullScreenFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        jsonStringData = bundle.getString("jsonStringData");
        actionType = bundle.getString("actionType");
        htmlData = bundle.getString("htmlData");
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(this.mContext);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_alert_fullscreen, container, false);
        ButterKnife.bind(this, mParent);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // mWebView and mProgressBar are fields of BaseWebViewFragment, assigned here before
        // initWebView is called below.
        mWebView = ButterKnife.findById(mParent, R.id.webView);
        mProgressBar = ButterKnife.findById(mParent, R.id.progressBar);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
        scrollView = ButterKnife.findById(mParent, R.id.scrollView);
        checkBoxShowToday = ButterKnife.findById(mParent, R.id.com_gamota_checkbox_show_today);

        // Set before parsing, so the popup can be closed even when the JSON is empty or fails to
        // parse.
        btnClose.setOnClickListener(this);

        if (!TextUtils.isEmpty(jsonStringData)) {
            try {
                JSONObject jsonAlert = new JSONObject(jsonStringData);

                if (jsonAlert != null) {

                    if (jsonAlert.has("alertID")) {
                        alertID = jsonAlert.getString("alertID");
                    }

                    // The checkbox is visible only when isNotShowToday is present and true.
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

                    // The fullscreen value is read as text and parsed again; its url key is
                    // required, and a missing one throws, skipping the web view, the checkbox
                    // listener and the popup_open event.
                    if (jsonAlert.has("fullscreen")) {
                        String jsonAlertFullScreenData = jsonAlert.getString("fullscreen");

                        if (!TextUtils.isEmpty(jsonAlertFullScreenData)) {
                            JSONObject jsonAlertFullScreen = new JSONObject(jsonAlertFullScreenData);
                            String url = jsonAlertFullScreen.getString("url");
                            initWebView(false, url, "fullscreen");
                            // The checkbox listener is attached only after a page was handed to
                            // the web view, so in every other case ticking the box does nothing.
                            setCheckBoxShowToday();
                            GMOFBEventTracking.trackPopup(mFirebaseAnalytics, "popup_open", "fullscreen");
                        }
                    }
                }
            } catch (JSONException e) {
                // The error is only printed; the fragment is still shown with whatever was set
                // before the failure.
                e.printStackTrace();
            }
        }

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
     * Gives the base class this class's simple name, AlertFullScreenFragment, as its tag.
     */
    @Override
    public String initTag() {
        return TAG;
    }

    /**
     * Ticking stores the flag and the current timestamp under alertID and closes the activity;
     * unticking does nothing. alertID is null when the JSON had no alertID key.
     */
    private void setCheckBoxShowToday() {
        checkBoxShowToday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHelper.setIsNotShowToday(alertID, true);
                    preferenceHelper.setTimeNotShowToday(alertID, Util.getTimeStamp());
                    getActivity().finish();
                }
            }
        });

    }

    /**
     * Only the close button is handled here; it logs popup_close with type fullscreen, then
     * finishes.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.com_gamota_btnClose) {
            GMOFBEventTracking.trackPopup(mFirebaseAnalytics, "popup_close", "fullscreen");
            getActivity().finish();
        }
    }
}
