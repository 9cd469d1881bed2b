/*
 * Shows a WebView's fullscreen custom view on top of the activity's decor view and removes it
 * again when the page leaves fullscreen. The stored view and callback link the two calls. A second
 * show request while a view is displayed is refused at once. Hide only acts when a view is stored.
 */
package com.zaltafen.pmx_client.utils.reader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a widget's fullscreen content (HTML5 video) over the whole activity window.
 */
public class WidgetWebChromeClient extends WebChromeClient {

    private final Activity mActivity;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public WidgetWebChromeClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mCustomView != null) {
            // Reports the new view as hidden right away, so the WebView does not treat it as
            // displayed.
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        getDecorView().addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView != null) {
            getDecorView().removeView(mCustomView);
            mCustomView = null;
            // Tells the WebView after removal that fullscreen has ended.
            mCustomViewCallback.onCustomViewHidden();
        }
    }

    private ViewGroup getDecorView() {
        return (ViewGroup) mActivity.getWindow().getDecorView();
    }
}
