/*
 * Shows an article widget's HTML in a zoomable WebView with adjustable text size. initViews fills
 * the branded HTML template with the widget content once, keeping the font-size placeholder, and
 * reads the saved size. Each load substitutes the current size into a copy of that page and saves
 * the size. The two buttons step the size between 11 and 35 and reload.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

public class ArticleActivity extends BaseWebViewWidgetActivity {

    private static final String FONT_SIZE_PLACEHOLDER = "%FONTSIZE%";
    private static final String CONTENT_PLACEHOLDER = "%CONTENT%";

    private String mHtmlContent;
    private String mTmpHtmlContent;

    private int mFontSize;

    @Override
    protected void initViews() throws Exception {
        super.initViews();
        enableSelectableWebView();
        // Applied after super.initViews, so the zoom and wide-viewport settings here override the
        // base's setSupportZoom(false) and setUseWideViewPort(false).
        setSpecialArticleWebViewSettings(mWebView.getSettings());
        tryCreateCssHtml();
        getCurrentFontSize();
    }

    private void setSpecialArticleWebViewSettings(WebSettings settings) {
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    private void tryCreateCssHtml() {
        try {
            String cssHtml = Branding.getString("html_css_template");
            // If the template lookup or replace throws, mHtmlContent stays null, and later size
            // changes neither save nor build a page.
            mHtmlContent = cssHtml.replace(CONTENT_PLACEHOLDER, mWidget.mContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCurrentFontSize() {
        mFontSize = PreferencesHelper.getTextModeFontSize();
        // Zero counts as never saved: the branded default is used and stored.
        if (mFontSize == 0) {
            mFontSize = Branding.getInteger("text_mode_font_size");
            PreferencesHelper.setTextModeFontSize(mFontSize);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_article;
    }

    @Override
    public int getWebViewResId() {
        return R.id.activity_article_webview;
    }

    @Override
    protected void loadWidgetContent() {
        changeAndSaveFontSize();
        mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
    }

    public void onClickIncreaseText(View view) {
        // E.g. at 34 a tap gives 35, saves it and reloads with 35px; at 35 nothing happens. The
        // lower bound in the other handler is 11.
        if (mFontSize < 35) {
            mFontSize++;
            changeAndSaveFontSize();
            mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
        }
    }

    public void onClickDecreaseText(View view) {
        if (mFontSize > 11) {
            mFontSize--;
            changeAndSaveFontSize();
            mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
        }
    }

    private void changeAndSaveFontSize() {
        if (!TextUtils.isEmpty(mHtmlContent)) {
            PreferencesHelper.setTextModeFontSize(mFontSize);
            mTmpHtmlContent = mHtmlContent.replace(FONT_SIZE_PLACEHOLDER, mFontSize + "px");
        }
    }

    private void enableSelectableWebView() {
        // With selectable text off, consuming every long click keeps the WebView from starting
        // text selection.
        if (!Branding.getBoolean("reader_selectable_text_mode_enabled")) {
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
    }
}
