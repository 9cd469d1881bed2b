package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Sent when a download task for a page failed due to any error.
 */
public class PageDownloadFailedEvent extends DownloadEvent {

    /**
     * Carries the failed callable so subscribers can tell which download failed.
     */
    public PageDownloadFailedEvent(DownloadCallable task) {
        super(task);
    }

}
