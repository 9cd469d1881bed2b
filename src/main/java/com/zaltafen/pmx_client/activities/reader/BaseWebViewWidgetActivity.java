/*
 * Adds a WebView to the widget screen. initViews finds it by the subclass's id and configures it,
 * and content loads only once both mWidget and mWebView are set. That check runs after onCreate
 * and again after a deferred download has built the views, so loadWidgetContent is reached on
 * whichever path completes setup.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zaltafen.pmx_client.utils.reader.WidgetWebChromeClient;
import com.zaltafen.pmx_client.utils.reader.WidgetWebViewClient;

public abstract class BaseWebViewWidgetActivity extends BaseWidgetActivity {

    private static final String WEBVIEW_CACHE_DATABASE = "webview_cache_database";

    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so initViews may already have built mWebView; skipped when no
        // widget was loaded or its download has deferred initViews.
        loadWidgetContentIfPossible();
    }

    @Override
    protected void onViewsInitialisedAfterDownload() {
        loadWidgetContentIfPossible();
    }

    @Override
    protected void initViews() throws Exception {
        initWebView();
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(getWebViewResId());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);
        String databasePath =
                this.getDir(WEBVIEW_CACHE_DATABASE, Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(databasePath);

        settings.setUseWideViewPort(false);
        settings.setSupportZoom(false);

        // The setter exists from API 16 only, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Deny cross-origin access from file URLs
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        mWebView.setWebChromeClient(new WidgetWebChromeClient(this));
        mWebView.setWebViewClient(new WidgetWebViewClient());
    }

    protected void loadWidgetContentIfPossible() {
        // mWidget stays null when the widget lookup threw; mWebView stays null until initViews has
        // run.
        if (mWidget != null && mWebView != null) {
            loadWidgetContent();
        }
    }

    protected abstract void loadWidgetContent();

    protected abstract int getWebViewResId();
}
