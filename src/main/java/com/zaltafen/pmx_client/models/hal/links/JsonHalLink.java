package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for one HAL link, {"href": url}.
 */
public class JsonHalLink {

	@SerializedName("href")
	private String mUrl;

	/**
	 * Null when the link object has no "href" key.
	 */
	public String getUrl() {
		return mUrl;
	}
}
