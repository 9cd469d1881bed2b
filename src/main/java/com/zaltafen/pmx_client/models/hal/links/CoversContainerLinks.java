package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for the "_links" object of a covers page; "next" is absent on the last page.
 */
public class CoversContainerLinks {
	@SerializedName("self")
	private JsonHalLink mSelfLink;
	/**
	 * Missing on the last page, so getNextUrl throws there instead of returning null.
	 */
	@SerializedName("next")
	private JsonHalLink mNextLink;

	public String getSelfUrl() throws LinkNotInJsonException {
		if (mSelfLink == null) {
			throw new LinkNotInJsonException("self");
		}
		// Still null when the link object lacks "href".
		return mSelfLink.getUrl();
	}

	public String getNextUrl() throws LinkNotInJsonException {
		if (mNextLink == null) {
			throw new LinkNotInJsonException("next");
		}
		return mNextLink.getUrl();
	}
}
