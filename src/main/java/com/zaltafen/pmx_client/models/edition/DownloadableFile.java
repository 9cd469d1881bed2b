package com.zaltafen.pmx_client.models.edition;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * A file of an edition that the download service fetches: a page or a widget.
 */
public abstract class DownloadableFile extends AbstractDataObject {

    /**
     * May throw when the owning edition or page cannot be found.
     */
    public abstract long getEditionId() throws EditionNotFoundException, PageNotFoundException;

    public abstract String getDownloadUrl();
}
