/*
 * Reads the stored language when created, applies it and marks the matching button. On a click it
 * stores and applies the new choice, then restarts Entry and finishes its own activity.
 */
package com.selrifen.v5.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selrifen.v5.R;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.ui.BaseActivity;
import com.selrifen.v5.ui.BaseFragment;

/**
 * Entry's language tab. A choice is stored and applied, and Entry opens again on this tab so its
 * texts come in the new language.
 */
public class LanguageFragment extends BaseFragment implements View.OnClickListener {
    private String lang;

    @Override
    public void initVariables() {
        lang = preferenceHelper.getLang();
    }

    @Override
    public void loadData() {
        // Applies the stored language before onCreateView inflates the layout.
        setLanguage(lang);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_language, container, false);
        Button btnVietnamese = ButterKnife.findById(mParent, R.id.com_gamota_btn_vietnamese);
        Button btnEnglish = ButterKnife.findById(mParent, R.id.com_gamota_btn_english);
        btnVietnamese.setOnClickListener(this);
        btnEnglish.setOnClickListener(this);
        // The language in use shows as selected.
        (lang.equals("en") ? btnEnglish : btnVietnamese).setBackgroundResource(R.drawable.tab_bg_selected);
        return mParent;
    }

    @Override
    public void onClick(View v) {
        // Only the English button gives "en"; every other click, the Vietnamese button included,
        // gives "vi".
        lang = v.getId() == R.id.com_gamota_btn_english ? "en" : "vi";
        // Stored before the new activity starts, so the restarted screens read the new language
        // from the preferences.
        preferenceHelper.setLang(lang);
        setLanguage(lang);
        Intent intent = new Intent(mContext, BaseActivity.class);
        intent.putExtra("fragment", "Entry");
        intent.putExtra("viewPagerCurentItem", 4);
        mContext.startActivity(intent);
        // The old activity closes only after the new one is started, so the screen in the previous
        // language doesn't stay behind it.
        getActivity().finish();
    }
}
