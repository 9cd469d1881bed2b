/*
 * Wraps one page of covers from the JSON: the embedded cover list plus page number, page count and
 * self and next links. getCovers resolves each cover's link URLs before returning the list, so
 * callers receive covers whose URL fields are filled.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.CoversContainerEmbedded;
import com.zaltafen.pmx_client.models.hal.links.CoversContainerLinks;

import java.util.List;

public class CoversContainer {

	@SerializedName("_embedded")
	private CoversContainerEmbedded mEmbedded;

	@SerializedName("_links")
	private CoversContainerLinks mLinks;

	@SerializedName("current_page")
	public int mCurrentPageNumber;

	@SerializedName("total_pages")
	public int mTotalPages;

	/**
	 * The link step runs on every call; a cover without _links makes LinkNotInJsonException escape
	 * from here as well.
	 */
	public List<Cover> getCovers() throws DataNotInJsonException {
		if (mEmbedded == null) {
			throw new DataNotInJsonException("covers");
		}

		initUrlsFromJsonHalLinksOfCovers();

		return mEmbedded.mCovers;
	}

	private void initUrlsFromJsonHalLinksOfCovers() throws LinkNotInJsonException {
		for (Cover cover : mEmbedded.mCovers) {
			cover.initUrlsFromJsonHalLinks();
		}
	}

	public String getSelfUrl() throws LinkNotInJsonException {
		if (mLinks == null) {
			throw new LinkNotInJsonException("self");
		}

		return mLinks.getSelfUrl();
	}

	/**
	 * Only the whole _links block is checked here; the next relation itself is looked up by
	 * CoversContainerLinks.getNextUrl.
	 */
	public String getNextUrl() throws LinkNotInJsonException {
		if (mLinks == null) {
			throw new LinkNotInJsonException("next");
		}

		return mLinks.getNextUrl();
	}
}
