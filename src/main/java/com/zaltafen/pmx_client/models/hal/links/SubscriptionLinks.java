/*
 * Exposes the URLs of a subscription's self and cancellation links, throwing
 * LinkNotInJsonException when one is missing.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for a subscription's "_links" object.
 */
public class SubscriptionLinks {
	@SerializedName("self")
	private JsonHalLink mSelfLink;
	@SerializedName("cancellation")
	private JsonHalLink mCancellationLink;

	public String getSelfUrl() throws LinkNotInJsonException {
		// Gson leaves the field null when the key is absent, so a missing link becomes an
		// exception rather than a null dereference.
		if (mSelfLink == null) {
			throw new LinkNotInJsonException("self");
		}
		return mSelfLink.getUrl();
	}

	public String getCancellationUrl() throws LinkNotInJsonException {
		if (mCancellationLink == null) {
			throw new LinkNotInJsonException("cancellation");
		}
		return mCancellationLink.getUrl();
	}
}
