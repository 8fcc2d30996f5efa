/*
 * Opens the browser screen with a URL, a title and a canClose flag. It checks that the web view
 * loads the URL and that the progress bar shows until the page finishes. It also checks that the
 * back button carries the title and that back finishes the screen only when canClose is true.
 */
package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.selrifen.v5.R;

import org.junit.Test;

public class BrowserFragmentTest extends AppTest {

    @Test
    public void showsTheUrlUnderItsTitleAndClosesOnlyWhenAllowed() {
        String url = app.getString(R.string.gamota_news_link);
        for (boolean canClose : new boolean[]{true, false}) {
            BaseActivity browser = screen("BrowserFragment", "url", url, "title", "Tin tức", "canClose", canClose);
            WebView web = browser.findViewById(R.id.webView);
            View progress = browser.findViewById(R.id.progressBar);
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, progress.getVisibility());
            // The client's onPageFinished is called directly to end the load, after which the
            // progress bar is expected to be gone.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals("Tin tức", ((Button) browser.findViewById(R.id.btnBack)).getText().toString());
            click(browser, R.id.btnBack);
            assertEquals(canClose, browser.isFinishing());
        }
    }
}
