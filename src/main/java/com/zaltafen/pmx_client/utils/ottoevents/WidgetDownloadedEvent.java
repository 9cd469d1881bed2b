package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

/**
 * Must be sent whenever a widget is downloaded.
 */
public class WidgetDownloadedEvent extends DownloadEvent {

    public WidgetDownloadedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }

    /**
     * @return The widgetId of the file that has been downloaded.
     */
    public long getWidgetId() {
        // The widget id is the callable's file id; for a widget download both are the same value.
        return getCallable().getFileId();
    }

    /**
     * @return The editionId of the file that has been downloaded.
     */
    @Override
    public long getEditionId() throws EditionNotFoundException, PageNotFoundException {
        // Gives the same result as the inherited method; both ask the callable and can throw if
        // the edition or page is missing.
        return getCallable().getEditionId();
    }
}
