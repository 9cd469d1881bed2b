/*
 * Gson-mapped response whose _links object gives the edition JSON url; getEditionJsonUrl throws
 * LinkNotInJsonException when the response had no _links.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.EditionDownloadLinks;

public class EditionDownloadResponse {

    @SerializedName("_links")
    private EditionDownloadLinks mLinks;

    public String getEditionJsonUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("edition_json_url");
        return mLinks.getEditionJsonUrl();
    }
}
