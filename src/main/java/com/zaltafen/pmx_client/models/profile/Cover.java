/*
 * Models one cover, keyed by edition id, as parsed from JSON by Gson and stored in the covers
 * table by ORMLite. After parsing, initUrlsFromJsonHalLinks copies the image, self and edition
 * request URLs out of the unpersisted _links block into columns. The image URL also names the
 * local image file that deleteResources removes and hasResourceOnDisk probes, while the downloaded
 * flag comes from the edition path and is set only by updateDownloadStatus.
 */
package com.zaltafen.pmx_client.models.profile;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.hal.links.CoverLinks;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "covers")
public class Cover extends AbstractDataObject
		implements JsonHalCompatible, HasResource {

	@Override
	public void initUrlsFromJsonHalLinks() throws LinkNotInJsonException {
		checkLinks();

		trySetImageUrl();
		trySetSelfUrl();
		trySetEditionRequestUrl();
	}

	private void checkLinks() throws LinkNotInJsonException {
		if (mLinks == null) {
			throw new LinkNotInJsonException("cover.mLinks");
		}
	}

	private void trySetImageUrl() {
		try {
			mImageUrl = mLinks.getCoverUrl();
		} catch (LinkNotInJsonException e) {
			Log.w(LOG_TAG, ":: trySetImageUrl ::", e);
		}
	}

	private void trySetSelfUrl() {
		try {
			mSelfUrl = mLinks.getSelfUrl();
		} catch (LinkNotInJsonException e) {
			Log.w(LOG_TAG, ":: trySetSelfUrl ::", e);
		}
	}

	private void trySetEditionRequestUrl() {
		try {
			mEditionRequestUrl = mLinks.getEditionRequestUrl();
		} catch (LinkNotInJsonException e) {
			Log.w(LOG_TAG, ":: trySetEditionRequestUrl ::", e);
		}
	}

	@Override
	public long getId() {
		return mEditionId;
	}

	public static final String LOG_TAG = Cover.class.getSimpleName();

	@SerializedName("id")
	@DatabaseField(columnName = DB_COLUMN_EDITION_ID, id = true)
	public long mEditionId;

	@SerializedName("category_id")
	@DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
	public long mCategoryId;

	/**
	 * Persisted without a JSON key, and nothing in this class assigns it.
	 */
	@DatabaseField(columnName = DB_COLUMN_SESSION_ID)
	public long mSessionId;

	@SerializedName("self_url")
	@DatabaseField(columnName = DB_COLUMN_SELF_URL)
	public String mSelfUrl;

	@DatabaseField(columnName = DB_COLUMN_EDITION_REQUEST_URL)
	public String mEditionRequestUrl;

	/**
	 * As an ORMLite foreign field only the advertising id is stored in advertising_id;
	 * foreignAutoRefresh loads the full Advertising object with an extra query whenever a cover is
	 * read.
	 */
	@SerializedName("advertising")
	@DatabaseField(columnName = DB_COLUMN_ADVERTISING_ID,
			foreign = true, foreignAutoRefresh = true)
	public Advertising mAdvertising;

	@SerializedName("published_at")
	@DatabaseField(columnName = DB_COLUMN_PUBLISHED_AT)
	public Date mPublishedAt;

	@SerializedName("version")
	@DatabaseField(columnName = DB_COLUMN_VERSION)
	public String mVersion;

	@SerializedName("filesize")
	@DatabaseField(columnName = DB_COLUMN_FILE_SIZE)
	public long mFileSize;

	@SerializedName("title")
	@DatabaseField(columnName = DB_COLUMN_TITLE)
	public String mTitle;

	@SerializedName("is_purchased")
	@DatabaseField(columnName = DB_COLUMN_IS_PURCHASED)
	public boolean mIsPurchased;

	@SerializedName("cover_url")
	@DatabaseField(columnName = DB_COLUMN_COVER_URL)
	public String mImageUrl;

	@SerializedName("currency")
	@DatabaseField(columnName = DB_COLUMN_CURRENCY)
	public String mCurrency;

	@SerializedName("price")
	@DatabaseField(columnName = DB_COLUMN_PRICE)
	public String mPrice;

	@SerializedName("amazon_sku")
	@DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
	public String mAmazonProductId;

	@SerializedName("google_product_id")
	@DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
	public String mGoogleProductId;

	@SerializedName("single_purchase_required")
	@DatabaseField(columnName = DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED)
	public boolean mIsSinglePurchaseRequired;

	@SerializedName("preview")
	@DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
	public String mDescription;

	@SerializedName("token")
	@DatabaseField(columnName = DB_COLUMN_TOKEN)
	public String mToken;

	/**
	 * Stored in is_new_cover but given no JSON key, and not set within this class.
	 */
	@DatabaseField(columnName = DB_COLUMN_IS_NEW_COVER)
	public boolean mIsNew;

	/**
	 * Not a database column, so these results are lost when a cover is read back from the
	 * database.
	 */
	@SerializedName("search_results")
	public List<SearchResult> mSearchResults;

	/**
	 * Not persisted, so a cover loaded from the database has null links and
	 * initUrlsFromJsonHalLinks throws for it.
	 */
	@SerializedName("_links")
	private CoverLinks mLinks;

	@Override
	public void deleteResources() throws FileNameExtractionException {
		File imageFile = getImageFile();
		imageFile.delete();
	}

	public String getImagePath() throws FileNameExtractionException {
		return FileHelper.getPathToCover(mImageUrl);
	}

	/**
	 * Context.getFileStreamPath resolves the bare file name inside the app's private files
	 * directory and throws IllegalArgumentException if the name contains a path separator.
	 */
	private File getImageFile() throws FileNameExtractionException {
		String imageFileName = Utils.extractFileName(mImageUrl);
		return PMXApplication.getInstance().getFileStreamPath(imageFileName);
	}

	@Override
	public boolean hasResourceOnDisk() {
		boolean isExisting = false;

		try {
			isExisting = FileHelper.isExisting(getImageFile().getPath());
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
		}

		return isExisting;
	}

	/**
	 * Looks for the downloaded edition at the path FileHelper derives from mEditionId; the result
	 * is kept in memory only.
	 */
	public void updateDownloadStatus() {
		mIsDownloaded = FileHelper.isExisting(
				FileHelper.getPathToEdition(mEditionId));
	}

	public boolean isDownloaded() {
		return mIsDownloaded;
	}

	/**
	 * No column, so it is false after every database load until updateDownloadStatus runs.
	 */
	private boolean mIsDownloaded;

	/**
	 * Column names referenced by the annotations above; several differ from the JSON keys, for
	 * example file_size for filesize.
	 */
	public static final String DB_COLUMN_EDITION_ID = "edition_id";
	public static final String DB_COLUMN_CATEGORY_ID = "category_id";
	public static final String DB_COLUMN_SESSION_ID = "session_id";
	public static final String DB_COLUMN_PUBLISHED_AT = "published_at";
	public static final String DB_COLUMN_VERSION = "version";
	public static final String DB_COLUMN_FILE_SIZE = "file_size";
	public static final String DB_COLUMN_COVER_URL = "cover_url";
	public static final String DB_COLUMN_IS_NEW_COVER = "is_new_cover";
	public static final String DB_COLUMN_TITLE = "title";
	public static final String DB_COLUMN_IS_PURCHASED = "is_purchased";
	public static final String DB_COLUMN_ADVERTISING_ID = "advertising_id";
	public static final String DB_COLUMN_SELF_URL = "self_url";
	public static final String DB_COLUMN_CURRENCY = "currency";
	public static final String DB_COLUMN_PRICE = "price";
	public static final String DB_COLUMN_TOKEN = "token";
	public static final String DB_COLUMN_DESCRIPTION = "description";
	public static final String DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED = "is_single_purchase_required";
	public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
	public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
	public static final String DB_COLUMN_EDITION_REQUEST_URL = "edition_request_url";
}
