package com.zaltafen.pmx_client.activities.reader;

import com.zaltafen.pmx_client.R;

/**
 * Shows an HTML widget (classic, gallery, maps) from the index.html of its unpacked zip folder.
 */
public class WidgetActivity extends BaseWebViewWidgetActivity {

    /**
     * Expected at the top level of the widget's unpacked folder.
     */
    private static final String INDEX_HTML = "index.html";

    private String mIndexUrl;

    @Override
    protected void initViews() throws Exception {
        super.initViews();
        // The widget's files are local, and file access is off by default from API 30.
        mWebView.getSettings().setAllowFileAccess(true);
        // The local path of a folder widget ends with a separator.
        mIndexUrl = mWidget.getLocalFilePath() + INDEX_HTML;
    }

    @Override
    protected void loadWidgetContent() {
        // Uses the URL built in initViews, so initViews must have run first.
        mWebView.loadUrl(mIndexUrl);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_widget;
    }

    @Override
    protected int getWebViewResId() {
        return R.id.activity_widget_webview;
    }
}
