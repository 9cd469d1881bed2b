package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Sent when a download task for a widget failed due to any error.
 */
public class WidgetDownloadFailedEvent extends DownloadEvent {

    /**
     * The failed task is kept so subscribers can tell which download failed.
     */
    public WidgetDownloadFailedEvent(DownloadCallable task) {
        super(task);
    }

}
