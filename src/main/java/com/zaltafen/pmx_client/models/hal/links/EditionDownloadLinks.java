package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for the "_links" object of an edition request response.
 */
public class EditionDownloadLinks {
	@SerializedName("edition_json")
	private JsonHalLink mEditionJsonLink;

	/**
	 * Throws when "edition_json" is absent; a present link may still give a null href.
	 */
	public String getEditionJsonUrl() throws LinkNotInJsonException {
		if (mEditionJsonLink == null) {
			throw new LinkNotInJsonException("edition_json_url");
		}
		return mEditionJsonLink.getUrl();
	}
}
