/*
 * Models a category both as parsed from the profile JSON and as a row persisted with ORMLite. Gson
 * fills id, name, weight and the _links block; initUrlsFromJsonHalLinks then copies the link URLs
 * into plain columns so they survive storage, since mLinks itself has no column. The covers URLs,
 * page fields and initialized flag carry no JSON key and are persisted alongside.
 */
package com.zaltafen.pmx_client.models.profile;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.hal.links.CategoryLinks;

public class Category extends AbstractDataObject implements
		JsonHalCompatible {

	private static final String LOG_TAG = Category.class.getSimpleName();

	/**
	 * id = true makes the server id the primary key of the category rows.
	 */
	@SerializedName("id")
	@DatabaseField(columnName = DB_COLUMN_ID, id = true)
	public long mId;

	@SerializedName("name")
	@DatabaseField(columnName = DB_COLUMN_NAME)
	public String mName;

	@SerializedName("weight")
	@DatabaseField(columnName = DB_COLUMN_WEIGHT)
	public int mWeight;

	@DatabaseField(columnName = DB_COLUMN_COVERS_URL)
	public String mCoversUrl;

	@DatabaseField(columnName = DB_COLUMN_NEXT_COVERS_URL)
	public String mNextCoversUrl;

	@DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
	public int mCurrentPageNumber;

	@DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
	public int mTotalPages;

	@DatabaseField(columnName = DB_COLUMN_ARE_COVERS_INITIALIZED)
	public boolean mAreCoversInitialized;

	/**
	 * Not a database column: a category read back from the database has this null, and
	 * initUrlsFromJsonHalLinks would then throw.
	 */
	@SerializedName("_links")
	public CategoryLinks mLinks;

	public Category() {
	}

	public Category(long id) {
		mId = id;
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public void initUrlsFromJsonHalLinks() throws LinkNotInJsonException {
		checkLinks();

		trySetCoversUrl();
		trySetNextCoversUrl();
	}

	private void checkLinks() throws LinkNotInJsonException {
		if (mLinks == null) {
			throw new LinkNotInJsonException("category.mLinks");
		}
	}

	private void trySetCoversUrl() {
		try {
			mCoversUrl = mLinks.getCoversUrl();
		} catch (LinkNotInJsonException e) {
			Log.w(LOG_TAG, ":: trySetCoversUrl ::" + e.getMessage());
		}
	}

	private void trySetNextCoversUrl() {
		try {
			mNextCoversUrl = mLinks.getNextCoversUrl();
		} catch (LinkNotInJsonException e) {
			Log.w(LOG_TAG, ":: trySetNextCoversUrl ::" + e.getMessage());
		}
	}

	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_NAME = "name";
	public static final String DB_COLUMN_WEIGHT = "weight";
	public static final String DB_COLUMN_COVERS_URL = "covers_url";
	public static final String DB_COLUMN_NEXT_COVERS_URL = "next_covers_url";
	public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page_number";
	public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
	public static final String DB_COLUMN_ARE_COVERS_INITIALIZED = "are_covers_initialized";

	public static final int CATEGORY_ID_ALL = 0;
}
