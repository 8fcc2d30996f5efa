package com.selrifen.v5.ui;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

/**
 * Base of the screens that show a web page in mWebView, with mProgressBar shown while it loads.
 */
public abstract class BaseWebViewFragment extends BaseFragment {
    protected WebView mWebView;
    protected ProgressBar mProgressBar;
    protected Button btnBack;

    public abstract String initTag();

    /**
     * Loads url with JavaScript on; links open in the same view. When canClose is true, btnBack
     * closes the activity.
     */
    protected void initWebView(boolean canClose, String url, String type) {
        if (preferenceHelper.isDebug()) {
            Log.d(initTag(), "initWebView|" + type + "|" + url);
        }
        if (canClose) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
    }
}
