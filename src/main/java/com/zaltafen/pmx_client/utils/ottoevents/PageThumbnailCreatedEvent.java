package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

/**
 * Must be sent after a downloaded page has been rendered to a thumbnail in
 * order to inform the bookmark-list that a new thumbnail is available.
 */
public class PageThumbnailCreatedEvent {

    private DownloadCallable mDownloadCallable;

    public PageThumbnailCreatedEvent(DownloadCallable downloadCallable) {
        mDownloadCallable = downloadCallable;
    }

    /**
     * @return The id of the file that has been downloaded.
     */
    public long getPageId() {
        // The page id is the callable's file id; for a page download both are the same value.
        return mDownloadCallable.getFileId();
    }

    /**
     * @return The editionId of the downloaded page.
     */
    public long getEditionId() throws EditionNotFoundException, PageNotFoundException {
        // Resolved through the callable on each call, so it can throw if the edition or page
        // cannot be found.
        return mDownloadCallable.getEditionId();
    }

}
