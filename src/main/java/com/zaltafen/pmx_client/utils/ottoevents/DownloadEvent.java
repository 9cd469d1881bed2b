package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

/**
 * Some events send the callable in order to provide the callable's data that got
 * downloaded.
 */
public class DownloadEvent {

    private DownloadCallable mCallable;

    public DownloadEvent(DownloadCallable downloadCallable) {
        mCallable = downloadCallable;
    }

    public DownloadCallable getCallable() {
        return mCallable;
    }

    /**
     * Delegates to the callable on every call, so it can throw EditionNotFoundException or
     * PageNotFoundException; subscribers must handle both.
     */
    public long getEditionId() throws EditionNotFoundException, PageNotFoundException {
        return mCallable.getEditionId();
    }
}
