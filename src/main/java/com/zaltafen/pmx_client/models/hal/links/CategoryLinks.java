/*
 * Holds a category's HAL _links as parsed by Gson and returns their URLs, throwing
 * LinkNotInJsonException when a relation was absent from the JSON.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

public class CategoryLinks {
	/**
	 * The JSON relation named editions is read as the covers link.
	 */
	@SerializedName("editions")
	private JsonHalLink mCoversLink;
	@SerializedName("next")
	private JsonHalLink mNextCoversLink;

	public String getCoversUrl() throws LinkNotInJsonException {
		if (mCoversLink == null) {
			throw new LinkNotInJsonException("cover");
		}
		return mCoversLink.getUrl();
	}

	public String getNextCoversUrl() throws LinkNotInJsonException {
		if (mNextCoversLink == null) {
			throw new LinkNotInJsonException("next_cover");
		}
		return mNextCoversLink.getUrl();
	}
}
