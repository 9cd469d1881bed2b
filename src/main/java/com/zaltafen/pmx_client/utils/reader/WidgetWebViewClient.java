package com.zaltafen.pmx_client.utils.reader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltafen.pmx_client.utils.ActivityLauncher;

/**
 * Keeps web and file links of a widget inside its WebView, hands mailto links to a mail app and
 * any other scheme (market:, tel:, ...) to the app that handles it.
 */
public class WidgetWebViewClient extends WebViewClient {

    private static final String LOG_TAG = WidgetWebViewClient.class.getSimpleName();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("mailto:")) {
            ActivityLauncher.launchMailActivity(view.getContext(), url);
            return true;
        }
        if (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url)) {
            // false lets the WebView itself load http, https and file urls.
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, ":: shouldOverrideUrlLoading :: no app for " + url);
        }
        // Returns true even when no app was found, so the WebView never tries to load these
        // schemes.
        return true;
    }
}
