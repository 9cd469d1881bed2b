/*
 * Holds a cover's HAL _links as parsed by Gson; each getter returns one link's URL or throws
 * LinkNotInJsonException when that relation was missing from the JSON.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

public class CoverLinks {
	@SerializedName("cover")
	private JsonHalLink mCoverLink;
	@SerializedName("self")
	private JsonHalLink mSelfLink;
	/**
	 * The database_url relation is exposed as the edition request link.
	 */
	@SerializedName("database_url")
	private JsonHalLink mEditionRequestLink;

	public String getCoverUrl() throws LinkNotInJsonException {
		if (mCoverLink == null) {
			throw new LinkNotInJsonException("cover");
		}
		return mCoverLink.getUrl();
	}

	public String getSelfUrl() throws LinkNotInJsonException {
		if (mSelfLink == null) {
			throw new LinkNotInJsonException("self");
		}
		return mSelfLink.getUrl();
	}

	/**
	 * The exception names edition_request_url, not the JSON key database_url.
	 */
	public String getEditionRequestUrl() throws LinkNotInJsonException {
		if (mEditionRequestLink == null) {
			throw new LinkNotInJsonException("edition_request_url");
		}
		return mEditionRequestLink.getUrl();
	}
}
