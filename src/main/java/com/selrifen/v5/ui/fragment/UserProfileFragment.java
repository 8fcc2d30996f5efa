/*
 * Shows the logged-in user's name, email and id, and opens BaseActivity with the "UserInfo"
 * fragment so they can be edited. loadData fills user from createLoginResult, and onResume calls
 * it again before filling the three text views, so those views, found in onCreateView, have to
 * exist by the time onResume runs.
 */
package com.selrifen.v5.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.BaseActivity;
import com.selrifen.v5.ui.BaseFragment;

/**
 * The user panel's info tab: the logged-in user's name, email and id, and the way to update them.
 */
public class UserProfileFragment extends BaseFragment {
    private GMOUserLoginResult user;
    private TextView tvUserName, tvEmail, tvUserId;

    @Override
    public void initVariables() {
        // The language is set before onCreateView inflates the layout.
        setLanguage(preferenceHelper.getLang());
    }

    @Override
    public void loadData() {
        user = createLoginResult();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_user_profile, container, false);
        tvUserName = ButterKnife.findById(mParent, R.id.com_gamota_tv_username);
        tvEmail = ButterKnife.findById(mParent, R.id.com_gamota_tv_email);
        tvUserId = ButterKnife.findById(mParent, R.id.com_gamota_tv_user_id);
        // Starts a separate BaseActivity instead of replacing this fragment; when that activity
        // finishes, this fragment resumes and onResume refreshes the texts.
        ButterKnife.findById(mParent, R.id.com_gamota_btn_update_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BaseActivity.class);
                // The same "fragment" extra key that AppTest.screen sets.
                intent.putExtra("fragment", "UserInfo");
                mContext.startActivity(intent);
            }
        });
        return mParent;
    }

    /**
     * Read again on each return, so a change made in "UserInfo" shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
        // Each string resource is a format string with one argument, filled with the matching user
        // field.
        tvUserName.setText(mContext.getString(R.string.com_gamota_profile_username, user.getUserName()));
        tvEmail.setText(mContext.getString(R.string.com_gamota_profile_email, user.getEmail()));
        tvUserId.setText(mContext.getString(R.string.com_gamota_profile_id, user.getUserId()));
    }
}
