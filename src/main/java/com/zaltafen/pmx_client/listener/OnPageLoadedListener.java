/*
 * Callback for page loading: the zoom view once its bitmap is loaded, or failure.
 */
package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.views.ImageZoomView;

public interface OnPageLoadedListener {

    public void onPageBitmapLoaded(ImageZoomView imageZoomView);
    public void onPageLoadingFailed();
}
