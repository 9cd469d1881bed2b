package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Sent when a page of an edition has been downloaded.
 */
public class PageDownloadedEvent extends DownloadEvent {

    /**
     * The finished task goes to DownloadEvent, which holds it for subscribers.
     */
    public PageDownloadedEvent(DownloadCallable task) {
        super(task);
    }

}
