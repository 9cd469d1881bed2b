/*
 * Holds the HAL _links of a profile after Gson parsing and turns each into a URL string on
 * request. Each getter checks only its own link and throws LinkNotInJsonException naming the
 * relation when the JSON lacked it, so a missing link fails when it is asked for rather than
 * during parsing.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

public class ProfileLinks {

	@SerializedName("icon")
	private JsonHalLink mIconLink;
	/**
	 * The editions relation is served as the covers URL; its exception text says covers.
	 */
	@SerializedName("editions")
	private JsonHalLink mCoversLink;
	@SerializedName("vouchers")
	private JsonHalLink mVouchersLink;
	/**
	 * The push_tokens relation backs getGCMRegisterIdUrl.
	 */
	@SerializedName("push_tokens")
	private JsonHalLink mGCMRegisterIdUrl;
	@SerializedName("search")
	private JsonHalLink mSearchLink;

	public String getIconUrl() throws LinkNotInJsonException {
		if (mIconLink == null) {
			throw new LinkNotInJsonException("icon");
		}
		return mIconLink.getUrl();
	}

	public String getCoversUrl() throws LinkNotInJsonException {
		if (mCoversLink == null) {
			throw new LinkNotInJsonException("covers");
		}
		return mCoversLink.getUrl();
	}

	public String getVouchersUrl() throws LinkNotInJsonException {
		if (mVouchersLink == null) {
			throw new LinkNotInJsonException("vouchers");
		}
		return mVouchersLink.getUrl();
	}

	public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
		if (mGCMRegisterIdUrl == null) {
			throw new LinkNotInJsonException("push_tokens");
		}

		return mGCMRegisterIdUrl.getUrl();
	}

	public String getSearchUrl() throws LinkNotInJsonException {
		if (mSearchLink == null) {
			throw new LinkNotInJsonException("search");
		}
		return mSearchLink.getUrl();
	}

}
