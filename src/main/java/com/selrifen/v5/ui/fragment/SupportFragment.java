/*
 * Shows a support screen with four contact buttons and a fixed version label, each channel's
 * address read from preferenceHelper. onClick dispatches by view id. The call button only shows
 * the support phone number in an alert. The chat button opens the messenger address in a custom
 * tab. The support button opens a URL built by Util in the in-app browser under a support title,
 * and the fan page opens in the default browser.
 */
package com.selrifen.v5.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.customtabshelper.CustomTabsHelperFragment;
import com.selrifen.v5.ui.BaseFragment;

public class SupportFragment extends BaseFragment implements View.OnClickListener {
    private Button btnCall;
    private Button btnChat;
    private Button btnSupport;
    private Button btnFanpage;
    private TextView sdkVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_user_support, container, false);
        ButterKnife.bind(this, mParent);
        btnCall = ButterKnife.findById(mParent, R.id.com_gamota_call);
        btnChat = ButterKnife.findById(mParent, R.id.com_gamota_chat);
        btnSupport = ButterKnife.findById(mParent, R.id.com_gamota_support);
        btnFanpage = ButterKnife.findById(mParent, R.id.com_gamota_fan_page);
        sdkVersion = ButterKnife.findById(mParent, R.id.com_gamota_sdk_version);
        // The label is a hard-coded string, not read from build settings.
        sdkVersion.setText("SelriFen-G 6.0.1p4");
        btnCall.setOnClickListener(this);
        btnChat.setOnClickListener(this);
        btnSupport.setOnClickListener(this);
        btnFanpage.setOnClickListener(this);
        setLanguage(preferenceHelper.getLang());
        return mParent;
    }

    @Override
    public void initVariables() {

    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.com_gamota_call) {
            // No call is placed. The dialog shows the label followed by the support number, can't
            // be cancelled by tapping outside, and its OK button only closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(false);
            builder.setMessage(Util.getStringFromResource(mContext, R.string.com_gamota_call) + " " + preferenceHelper.getSupportPhone())
                    .setPositiveButton(Util.getStringFromResource(mContext, R.string.ok), null)
                    .show();
        } else if (id == R.id.com_gamota_chat) {
            // The messenger address from preferences is parsed as a Uri and opened with the custom
            // tab intent and fallback.
            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportMessenger()), mCustomTabsFallback);
        } else if (id == R.id.com_gamota_support) {
            // Util builds the support URL from both preferenceHelper and encryptedPreferences.
            doShowBrowser(Util.createSupportUrl(mContext, preferenceHelper, encryptedPreferences), mContext.getString(R.string.v6_com_gamota_header_title_support));
        } else if (id == R.id.com_gamota_fan_page) {
            Util.openDefaultBrowser(getContext(), preferenceHelper.getSupportFanpage());
        }
    }
}
