/*
 * Shows a popup built from a JSON string in the fragment arguments. onCreate reads the arguments,
 * and onCreateView parses the JSON to get an alert id, to decide whether the "not show today"
 * checkbox is visible, and to load a URL with a title from a nested webview object. Checking that
 * box stores a flag and a timestamp under the alert id and finishes the host activity. The close
 * button logs a close event and finishes it too. The alertID field is set while parsing and read
 * later by the checkbox listener.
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

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.ui.BaseWebViewFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertWebviewFragment extends BaseWebViewFragment implements View.OnClickListener {

    /**
     * Returned by initTag, so the tag is the class's simple name.
     */
    private String TAG = AlertWebviewFragment.class.getSimpleName();
    private String jsonStringData;
    private String actionType;
    private ImageButton btnClose;
    private String alertID;
    private CheckBox checkBoxShowToday;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Both values go into the argument bundle so onCreate can read them back. Create instances
     * through this method, because onCreate calls getArguments() with no null check.
     */
    public static AlertWebviewFragment NewInstance(String jsonStringData, String actionType) {
        Bundle args = new Bundle();
        args.putString("jsonStringData", jsonStringData);
        args.putString("actionType", actionType);
        AlertWebviewFragment fragment = new AlertWebviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jsonStringData = getArguments().getString("jsonStringData");
        actionType= getArguments().getString("actionType");
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, final  ViewGroup container,Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_alert_webview, container, false);
        ButterKnife.bind(this, mParent);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        mWebView = ButterKnife.findById(mParent, R.id.webView);
        mProgressBar = ButterKnife.findById(mParent, R.id.progressBar);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
        btnBack = ButterKnife.findById(mParent, R.id.btnBack);
        btnClose.setOnClickListener(this);
        checkBoxShowToday = ButterKnife.findById(mParent, R.id.com_gamota_checkbox_show_today);
        // A null or empty JSON string skips all parsing, so no page is loaded and the checkbox
        // keeps its inflated visibility. The language call below runs either way.
        if(!TextUtils.isEmpty(jsonStringData)){

            try {
                JSONObject jsonObject = new JSONObject(jsonStringData);
                if(jsonObject != null){

                    if(jsonObject.has("alertID")){
                        alertID=jsonObject.getString("alertID");
                    }

                    // The checkbox is shown only when isNotShowToday is present and true. A
                    // missing key or a false value hides it; for example {"isNotShowToday":false}
                    // gives GONE.
                    if(jsonObject.has("isNotShowToday")){
                        boolean isNotShowToday = jsonObject.getBoolean("isNotShowToday");
                        if(isNotShowToday){
                            checkBoxShowToday.setVisibility(View.VISIBLE);
                        }else{
                            checkBoxShowToday.setVisibility(View.GONE);
                        }
                    }else{
                        checkBoxShowToday.setVisibility(View.GONE);
                    }

                    // The webview value is read as a string and parsed again as its own JSON
                    // object, so it must be JSON text holding both title and url. getString throws
                    // if either is missing; the catch below takes it, and the rest of this block
                    // is skipped.
                    if(jsonObject.has("webview")){
                        String webviewJson = jsonObject.getString("webview");
                        if(!TextUtils.isEmpty(webviewJson)){
                            JSONObject webviewJsonObject = new JSONObject(webviewJson);
                            String title= webviewJsonObject.getString("title");
                            String url= webviewJsonObject.getString("url");

                            // The checkbox listener is attached only here, so a popup without a
                            // webview object never saves the not-show-today choice.
                            initWebView(false,url,"normal");
                            setCheckBoxShowToday();
                            btnBack.setText(title);
                            GMOFBEventTracking.trackPopup(mFirebaseAnalytics,"popup_open","webview");
                        }
                    }
                }
            } catch (JSONException e) {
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
     * Only checking the box acts; unchecking does nothing. alertID is read when the box is
     * checked, so if the JSON had no alertID key, the flag and timestamp are stored under null.
     */
    private void setCheckBoxShowToday() {
        checkBoxShowToday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked == true){
                    preferenceHelper.setIsNotShowToday(alertID,true);
                    ///Set time
                    preferenceHelper.setTimeNotShowToday(alertID,Util.getTimeStamp());
                    // Both values are saved before finish(), so the choice is recorded before the
                    // activity closes.
                    getActivity().finish();
                }
            }
        });
    }


    @Override
    public String initTag() {
        return TAG;
    }

    @Override
    public void onClick(View view) {
        // Only the close button is registered with this listener, and the event is logged before
        // the activity is finished.
        if(view.getId() == R.id.com_gamota_btnClose){
            GMOFBEventTracking.trackPopup(mFirebaseAnalytics,"popup_close","webview");
            getActivity().finish();
        }
    }
}
