/*
 * Shows an image popup. After the same argument round trip as the other alert fragments,
 * onCreateView parses the JSON, loads the image url into the banner with Picasso and sets a banner
 * tap action chosen by openType. The progress bar shows from the start and is hidden only when the
 * image loads; a failed load finishes the host activity. A banner tap is dropped when SpamClick
 * reports it; otherwise it logs popup_click, opens a link or posts a module number on EventBus,
 * and finishes. The close button and the skip-for-today checkbox also finish the activity.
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
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.SpamClick;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.picasso.Callback;
import com.selrifen.v5.libs.picasso.Picasso;
import com.selrifen.v5.ui.BaseWebViewFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertImageFragment extends BaseWebViewFragment implements View.OnClickListener {

    private String TAG = AlertImageFragment.class.getSimpleName();
    private ImageView banner;
    private ImageButton btnClose;
    private ProgressBar progressBar;
    private CheckBox checkBoxShowToday;
    /**
     * One instance serves every banner tap of this fragment; its isSpam result decides whether a
     * tap is dropped.
     */
    private SpamClick mSpamClick = new SpamClick();
    private String jsonStringData;
    private GamotaPreferencesHelper preferenceHelper;
    private long mLastClickTime = 0L;
    private String actionType;
    private String alertID;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * The bundle keys must match the ones onCreate reads back.
     */
    public static AlertImageFragment NewInstance(String jsonStringData, String actionType) {
        Bundle bundle = new Bundle();
        bundle.putString("jsonStringData", jsonStringData);
        bundle.putString("actionType", actionType);
        AlertImageFragment fragment = new AlertImageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        jsonStringData = bundle.getString("jsonStringData");
        actionType = bundle.getString("actionType");
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(this.mContext);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_alert_image, container, false);
        ButterKnife.bind(this, mParent);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        banner = ButterKnife.findById(mParent, R.id.banner);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
        btnClose.setOnClickListener(this);
        progressBar = ButterKnife.findById(mParent, R.id.progressBar);
        checkBoxShowToday = ButterKnife.findById(mParent, R.id.com_gamota_checkbox_show_today);
        // Shown before any parsing, so it stays visible when the JSON is empty, fails to parse or
        // has no image url, since only a successful load hides it.
        progressBar.setVisibility(View.VISIBLE);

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

                    if (jsonAlert.has("image")) {
                        String jsonAlertImageData = jsonAlert.getString("image");

                        if (!TextUtils.isEmpty(jsonAlertImageData)) {
                            // Final so the banner tap listener can read openType and openLink from
                            // it later.
                            final JSONObject alertImageJSObject = new JSONObject(jsonAlertImageData);

                            if (alertImageJSObject.has("url")) {
                                String linkImage = alertImageJSObject.getString("url");
                                // After trimming, a url of only spaces counts as empty and nothing
                                // is loaded.
                                linkImage = linkImage.trim();

                                if (!TextUtils.isEmpty(linkImage)) {
                                    GMOFBEventTracking.trackPopup(mFirebaseAnalytics, "popup_open", "image");
                                    // Picasso loads asynchronously: onSuccess hides the spinner,
                                    // and onError finishes the activity so a broken image does not
                                    // leave an empty popup.
                                    Picasso.with(getContext()).load(linkImage).into(banner, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            progressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            getActivity().finish();
                                        }
                                    });

                                    // The tap listener is set only when an image url was given.
                                    banner.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Returns before logging, so dropped taps record no
                                            // popup_click event.
                                            if (mSpamClick.isSpam()) return;
                                            GMOFBEventTracking.trackPopup(mFirebaseAnalytics, "popup_click", "image");
                                            try {
                                                // Without openType a tap only logs the event and the
                                                // popup stays open; with any openType the activity
                                                // finishes after the switch, even for a value that
                                                // matches no case.
                                                if (alertImageJSObject.has("openType")) {
                                                    String openType = alertImageJSObject.getString("openType");

                                                    switch (openType) {
                                                        case "link":
                                                            // openLink is required for "link"; a missing key
                                                            // throws JSONException, which is printed, and finish
                                                            // is skipped, so the popup stays open.
                                                            String openLink = alertImageJSObject.getString("openLink");
                                                            Util.openDefaultBrowser(getContext(), openLink);
                                                            break;

                                                        case "gc":
                                                            // Posts a module number under the
                                                            // "ShowModuleFromPopupImage" tag: 4 for gc, 2 for ne
                                                            // and 3 for ev; the receivers are registered
                                                            // elsewhere.
                                                            EventBus.getDefault().post(4, "ShowModuleFromPopupImage");
                                                            break;

                                                        case "ne":
                                                            EventBus.getDefault().post(2, "ShowModuleFromPopupImage");
                                                            break;

                                                        case "ev":
                                                            EventBus.getDefault().post(3, "ShowModuleFromPopupImage");
                                                            break;
                                                    }
                                                    getActivity().finish();
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                }
                            }
                            // Attached whenever the image object parsed, even when it had no url.
                            setCheckBoxShowToday();
                        }
                    }
                }
            } catch (JSONException e) {
                // The error is only printed; the fragment is still shown, with the spinner
                // visible.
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
     * Gives the base class this class's simple name, AlertImageFragment, as its tag.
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
     * Only the close button is handled here; it logs popup_close with type image, then finishes.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.com_gamota_btnClose) {
            GMOFBEventTracking.trackPopup(mFirebaseAnalytics, "popup_close", "image");
            getActivity().finish();
        }
    }
}
