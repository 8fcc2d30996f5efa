package com.selrifen.v5.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.customtabshelper.CustomTabsHelperFragment;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOUserLoginResult;

/**
 * Base of the SDK screens. The context, settings, stored session and custom tab helpers are set in
 * onAttach, and initVariables then loadData run in onCreate, so a subclass's onCreate and
 * onCreateView find them ready.
 */
public abstract class BaseFragment extends Fragment {
    protected View mParent;
    protected Context mContext;
    protected GamotaPreferencesHelper preferenceHelper;
    protected EncryptedPreferences encryptedPreferences;
    protected CustomTabsIntent mCustomTabsIntent;
    protected CustomTabsHelperFragment.CustomTabsFallback mCustomTabsFallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(context);
        encryptedPreferences = new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("thisisverysecure")
                .build();
        mCustomTabsIntent = new CustomTabsIntent.Builder().build();
        // Without a custom tab provider the link opens in the default browser.
        mCustomTabsFallback = new CustomTabsHelperFragment.CustomTabsFallback() {
            @Override
            public void openUri(Activity activity, Uri uri) {
                Util.openDefaultBrowser(activity, uri.toString());
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariables();
        loadData();
    }

    public abstract void initVariables();

    public abstract void loadData();

    protected void setLanguage(String lang) {
        Util.setLanguage(mContext, lang);
    }

    /**
     * Opens the page in its own BaseActivity, with a title button that closes it.
     */
    protected void doShowBrowser(String url, String title) {
        Intent intent = new Intent(mContext, BaseActivity.class);
        intent.putExtra("fragment", "BrowserFragment");
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("canClose", true);
        mContext.startActivity(intent);
    }

    protected GMOUserLoginResult createLoginResult() {
        return Util.createLoginResult(mContext, encryptedPreferences);
    }
}
