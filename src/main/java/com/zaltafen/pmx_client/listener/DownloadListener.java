package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * Receives a widget once its separate download has ended, also when it failed.
 */
public interface DownloadListener {

    /**
     * Called on failure too, so a widget here may lack its file.
     */
    public void onWidgetDownloaded(Widget widget);
}
