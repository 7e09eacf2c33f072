/*
 * Opens a page in a WebView, with the title and URL that start() packs into the intent and
 * onCreate reads back. The WebViewClient shows the progress bar while a page loads and the error
 * text when a load fails, and the WebChromeClient feeds the bar its percentage. Back steps through
 * the page history before it leaves, while Up closes the screen at once.
 */
package com.zentatia.vpai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zentatia.vpai.app.BaseActivity;

/** Shows a web page of the vendor (FAQ, history) with its loading progress, or an error text. */
public class WebActivity extends BaseActivity {
    /**
     * start() writes these extras and onCreate reads them, so both must use the same keys.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";

    private WebView mWebView;
    private ProgressBar mProgress;
    private View mError;

    /** A null title leaves the app's name in the bar. */
    public static void start(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_web);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // Without an action bar in the theme this is null, and the title is not shown.
        if (getActionBar() != null) {
            if (title != null) {
                getActionBar().setTitle(title);
            }
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mProgress = (ProgressBar) findViewById(R.id.pb_web);
        mError = findViewById(R.id.tv_web_error);
        mWebView = (WebView) findViewById(R.id.adweb);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new load hides any earlier error, so following a link after a failure
                // clears the message.
                mProgress.setVisibility(View.VISIBLE);
                mError.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error text stays up until the next onPageStarted hides it.
                mProgress.setVisibility(View.GONE);
                mError.setVisibility(View.VISIBLE);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100; the page callbacks above decide whether the bar
                // is visible.
                mProgress.setProgress(newProgress);
            }
        });
        mWebView.loadUrl(Config.serverUrl(getIntent().getStringExtra(EXTRA_URL)));
    }

    @Override
    public void onBackPressed() {
        // Back first walks back through the pages visited here, and leaves the screen only when
        // there is no earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Unlike Back, Up ignores the page history and closes the screen.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView, which must not be used after this call.
        mWebView.destroy();
        super.onDestroy();
    }
}
