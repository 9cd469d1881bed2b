/*
 * Maps the user's account links (login, logout, register, push token, and the Google and Amazon
 * purchase, subscription and restore endpoints) to URL getters that all go through one shared null
 * check. A getter throws LinkNotInJsonException carrying the JSON key, so callers must handle a
 * response that omits any of these links.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for the user's "_links" object; each getter throws when its link is absent.
 */
public class UserLinks {
	@SerializedName("login")
	private JsonHalLink mLoginLink;
	@SerializedName("logout")
	private JsonHalLink mLogoutLink;
	@SerializedName("register")
	private JsonHalLink mRegisterLink;
	/**
	 * The JSON key is "push_tokens" though the field and getter use the GCM name; the getter
	 * passes the key, not the field name, to the exception.
	 */
	@SerializedName("push_tokens")
	private JsonHalLink mGCMRegisterIdLink;
	@SerializedName("google_purchase")
	private JsonHalLink mGooglePurchasesLink;
	@SerializedName("google_subscription")
	private JsonHalLink mGoogleSubscriptionLink;
	@SerializedName("google_restore")
	private JsonHalLink mGoogleRestoreLink;
	@SerializedName("amazon_purchase")
	private JsonHalLink mAmazonPurchasesLink;
	@SerializedName("amazon_subscription")
	private JsonHalLink mAmazonSubscriptionLink;
	@SerializedName("amazon_restore")
	private JsonHalLink mAmazonRestoreLink;

	public String getLoginUrl() throws LinkNotInJsonException {
		return getUrl(mLoginLink, "login");
	}

	public String getLogoutUrl() throws LinkNotInJsonException {
		return getUrl(mLogoutLink, "logout");
	}

	public String getRegisterUrl() throws LinkNotInJsonException {
		return getUrl(mRegisterLink, "register");
	}

	public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
		return getUrl(mGCMRegisterIdLink, "push_tokens");
	}

	public String getGooglePurchasesUrl() throws LinkNotInJsonException {
		return getUrl(mGooglePurchasesLink, "google_purchase");
	}

	public String getGoogleSubscriptionUrl() throws LinkNotInJsonException {
		return getUrl(mGoogleSubscriptionLink, "google_subscription");
	}

	public String getGoogleRestoreUrl() throws LinkNotInJsonException {
		return getUrl(mGoogleRestoreLink, "google_restore");
	}

	public String getAmazonPurchasesUrl() throws LinkNotInJsonException {
		return getUrl(mAmazonPurchasesLink, "amazon_purchase");
	}

	public String getAmazonSubscriptionUrl() throws LinkNotInJsonException {
		return getUrl(mAmazonSubscriptionLink, "amazon_subscription");
	}

	public String getAmazonRestoreUrl() throws LinkNotInJsonException {
		return getUrl(mAmazonRestoreLink, "amazon_restore");
	}

	/**
	 * A null link means Gson found no such key. A link that is present but has no "href" gets past
	 * this check and yields a null URL.
	 */
	private static String getUrl(JsonHalLink link, String linkName) throws LinkNotInJsonException {
		if (link == null) {
			throw new LinkNotInJsonException(linkName);
		}
		return link.getUrl();
	}
}
