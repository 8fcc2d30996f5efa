/*
 * Takes its url, title and close flag from the arguments Bundle set by NewInstance. In
 * onCreateView it finds the web view, progress bar and title button and hands them to
 * BaseWebViewFragment.initWebView.
 */
package com.selrifen.v5.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrifen.v5.R;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.ui.BaseWebViewFragment;

/**
 * A web page under a title button; the button closes the screen only when canClose is true.
 */
public class BrowserFragment extends BaseWebViewFragment {
    private static final String TAG = "BrowserFragment";
    private String url;
    private String title;
    private boolean canClose;

    public static BrowserFragment NewInstance(String url, String title, boolean canClose) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        args.putBoolean("canClose", canClose);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initVariables() {
        // A flag absent from the arguments means false, so the title button then gets no click
        // listener.
        canClose = getArguments().getBoolean("canClose", false);
    }

    @Override
    public void loadData() {
        // Read in loadData, which BaseFragment.onCreate runs before onCreateView, so title is set
        // by the time the button text is. A missing key leaves it null.
        url = getArguments().getString("url");
        title = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_browser, container, false);
        mWebView = ButterKnife.findById(mParent, R.id.webView);
        mProgressBar = ButterKnife.findById(mParent, R.id.progressBar);
        btnBack = ButterKnife.findById(mParent, R.id.btnBack);
        btnBack.setText(title);
        // The "normal" type only appears in the debug log line of initWebView.
        initWebView(canClose, url, "normal");
        return mParent;
    }

    @Override
    public String initTag() {
        return TAG;
    }
}
