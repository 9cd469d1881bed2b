/*
 * Models the profile document: Gson fills its fields, embedded lists and links, and ORMLite
 * persists only the id and title columns. The getters hand out embedded lists and link URLs, each
 * throwing DataNotInJsonException or LinkNotInJsonException when its JSON block is absent.
 * Categories are the one list post-processed, with their link URLs resolved before they are
 * returned.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.ProfileEmbedded;
import com.zaltafen.pmx_client.models.hal.links.ProfileLinks;

import java.util.List;

@DatabaseTable(tableName = "profile")
public class Profile {

    /**
     * The string all, for comparison with mWidgetIconShowMode.
     */
    public static final String WIDGET_ICON_SHOW_MODE_ALL = "all";

	@DatabaseField(columnName = DB_COLUMN_ID, id = true)
	@SerializedName("id")
	public long mId;

	@DatabaseField(columnName = DB_COLUMN_TITLE)
	@SerializedName("title")
	public String mTitle;

	/**
	 * This and the following flags and strings have no column, so a profile loaded from the
	 * database holds false or null for them.
	 */
	@SerializedName("use_category_subscriptions")
	public boolean mUseCategorizedSubscriptions;

	@SerializedName("online_search_enabled")
	public boolean mIsOnlineSearchEnabled;

	@SerializedName("cdn")
	public String mCdnUrl;

    @SerializedName("hotzones_icon")
    public String mWidgetIconShowMode;

	/**
	 * Neither _embedded nor _links is persisted; the getters below only yield data on a profile
	 * fresh from JSON.
	 */
	@SerializedName("_embedded")
	private ProfileEmbedded mEmbedded;

	@SerializedName("_links")
	private ProfileLinks mLinks;

	/**
	 * A null embedded category list skips the link step and comes back as null; a category without
	 * _links makes LinkNotInJsonException escape from here.
	 */
	public List<Category> getCategoriesFromJson() throws DataNotInJsonException {
		if (mEmbedded == null) {
			throw new DataNotInJsonException("categories");
		}

		initUrlsFromJsonHalLinksOfCategories();

		return mEmbedded.mCategories;
	}

	private void initUrlsFromJsonHalLinksOfCategories() throws LinkNotInJsonException {
		if (mEmbedded.mCategories == null) {
			return;
		}
		for (Category category : mEmbedded.mCategories) {
			category.initUrlsFromJsonHalLinks();
		}
	}

	/**
	 * Returned as Gson built it, with no link resolution, and null when the key was absent from
	 * the JSON.
	 */
	public List<SubscriptionType> getSubscriptionTypesFromJson() throws DataNotInJsonException {
		if (mEmbedded == null) {
			throw new DataNotInJsonException("subscription_types");
		}

		return mEmbedded.mSubscriptionTypes;
	}

	public List<SpecialInterest> getSpecialInterestsFromJson() throws DataNotInJsonException {
		if (mEmbedded == null) {
			throw new DataNotInJsonException("special_interests");
		}

		return mEmbedded.mSpecialInterests;
	}

    public List<ExternalLink> getExternalLinksFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) {
            throw new DataNotInJsonException("external_links");
        }

        return mEmbedded.mExternalLinks;
    }

	/**
	 * Each URL getter checks twice: here for the whole _links block, then in ProfileLinks for the
	 * single relation, and both checks use the same exception text.
	 */
	public String getIconUrl() throws LinkNotInJsonException {
		if (mLinks == null) {
			throw new LinkNotInJsonException("icon");
		}

		return mLinks.getIconUrl();
	}

	public String getCoversUrl() throws LinkNotInJsonException {
		if (mLinks == null) {
			throw new LinkNotInJsonException("covers");
		}

		return mLinks.getCoversUrl();
	}

	public String getVouchersUrl() throws LinkNotInJsonException {
		if (mLinks == null) {
			throw new LinkNotInJsonException("vouchers");
		}

		return mLinks.getVouchersUrl();
	}

	public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
		if (mLinks == null) {
			throw new LinkNotInJsonException("push_tokens");
		}

		return mLinks.getGCMRegisterIdUrl();
	}

	public String getSearchUrl() throws LinkNotInJsonException {
		if (mLinks == null) {
			throw new LinkNotInJsonException("search");
		}

		return mLinks.getSearchUrl();
	}

	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_TITLE = "title";
}
