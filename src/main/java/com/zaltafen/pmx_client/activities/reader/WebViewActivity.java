package com.zaltafen.pmx_client.activities.reader;

import com.zaltafen.pmx_client.R;

/**
 * Shows the web page of a url_intern widget inside the reader.
 */
public class WebViewActivity extends BaseWebViewWidgetActivity {

    @Override
    protected void loadWidgetContent() {
        // The widget content is itself the URL and is loaded as is.
        mWebView.loadUrl(mWidget.mContent);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages opened inside the widget before closing it.
        if (mWebView != null && mWebView.canGoBack()) {
            // Goes back one page inside the WebView.
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected int getWebViewResId() {
        return R.id.activity_web_view_webview;
    }
}
