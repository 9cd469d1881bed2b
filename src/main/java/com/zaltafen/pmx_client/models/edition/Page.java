/*
 * Page of an edition, mapped both by Gson and by ORMLite: JSON fills the id, image url, size,
 * position and widgets, and the table also stores the edition link and an index. The edition id
 * comes from the linked Edition when there is one, and otherwise from a database lookup that is
 * cached in the object. Image and thumbnail paths are built by FileHelper from the page, and
 * deleteResources and hasResourceOnDisk rely on those paths. Widgets are handed out as a fresh
 * list copy.
 */
package com.zaltafen.pmx_client.models.edition;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Model representing an page of the database table pages.<br>
 * Every page will be assigned to exactly one edition.
 */
@DatabaseTable(tableName = Page.DB_TABLE_NAME)
public class Page extends DownloadableFile implements HasResource {
    public static final String LOG_TAG = Page.class.getSimpleName();

    public static final String DB_TABLE_NAME = "pages";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_WIDGETS_ID = "widgets_id";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_INDEX = "index";

    /**
     * Primary key taken from the JSON id, not generated by the database.
     */
    @SerializedName("id")
    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    @SerializedName("image")
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    /**
     * Stays null for pages built with Page() or Page(long) until setEditionId or setEdition is
     * called.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true, foreignAutoRefresh = true)
    private Edition mEdition;


    @SerializedName("width")
    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    public int mWidth;

    @SerializedName("height")
    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    public int mHeight;

    /**
     * Edition sorts its pages collection by this column, and Bookmark stores it as the page number
     * to display.
     */
    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;

    /**
     * Edition finds pages by this index and treats pages.size() - 1 as the last page.
     */
    @DatabaseField(columnName = DB_COLUMN_INDEX)
    public int mIndex;

    @SerializedName("widgets")
    @ForeignCollectionField(columnName = DB_COLUMN_WIDGETS_ID)
    private Collection<Widget> mWidgets;

    /**
     * Not a database column; 0 means the edition id has not been looked up yet.
     */
    private long mCachedEditionId;

    public Page() {
    }

    /**
     * @param pageId
     */
    public Page(long pageId) {
        mId = pageId;
    }

    /**
     * @param pageId
     * @param editionId
     */
    public Page(long pageId, long editionId) {
        mId = pageId;
        // A placeholder Edition holding only the id is enough for getEditionId to answer without a
        // database query.
        mEdition = new Edition(editionId);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public long getEditionId() throws EditionNotFoundException {
        // Example: new Page(5) queries DatabaseHelper.getEditionIdOfPage(5), while new Page(5, 9)
        // returns 9 directly.
        return (mEdition == null) ?
                getEditionIdFromDatabase() : mEdition.mId;
    }

    private long getEditionIdFromDatabase() throws EditionNotFoundException {
        // Zero marks the cache as empty, so if the lookup returns 0 it runs again on every call.
        if (mCachedEditionId == 0) {
            mCachedEditionId = DatabaseHelper.getEditionIdOfPage(mId);
        }
        return mCachedEditionId;
    }

    @Override
    public void deleteResources() throws EditionNotFoundException {
        // The image is deleted before the thumbnail; if building a path throws, the deletions
        // after it do not run.
        FileHelper.deleteFile(getImagePath());
        FileHelper.deleteFile(getThumbnailPath());
    }

    /**
     * @param editionId id of edition belonging to this page
     */
    public void setEditionId(long editionId) {
        if (mEdition == null) {
            // An existing Edition object has its id changed rather than being replaced, so
            // anything else holding that object sees the new id.
            mEdition = new Edition(editionId);
        } else {
            mEdition.mId = editionId;
        }
    }

    /**
     * @return the download url of the page image
     */
    @Override
    public String getDownloadUrl() {
        return mImageUrl;
    }

    public String getImagePath() throws EditionNotFoundException {
        return FileHelper.getPathToPage(this);
    }

    public String getThumbnailPath() throws EditionNotFoundException {
        return FileHelper.getPathToPageThumbnail(this);
    }

    /**
     * Gets the widgets of {@link com.zaltafen.pmx_client.models.edition.Widget}s belonging to this page loaded from the Database.
     *
     * @return widgets belonging to this page
     * @throws WidgetNotFoundException
     */
    public ArrayList<Widget> getWidgets() throws WidgetNotFoundException {
        // Any exception while copying the widgets is rethrown as WidgetNotFoundException, which
        // Edition.getDownloadableWidgets passes on to its caller.
        try {
            return queryWidgetsFromDatabase();
        } catch (Exception e) {
            throw new WidgetNotFoundException("Something went wrong at fetching widgets from the database");
        }
    }

    private ArrayList<Widget> queryWidgetsFromDatabase() {
        Collection<Widget> collection = mWidgets;
        // If Utils.isCollectionEmpty reports the collection as empty, the result is a new empty
        // list, so callers get a list they can change without touching mWidgets.
        return Utils.isCollectionEmpty(collection) ?
                new ArrayList<Widget>()
                : new ArrayList<Widget>(collection);
    }


    /**
     * Offers the widgets as a list which is easier to access.
     *
     * @param widgets
     */
    public void setWidgets(List<Widget> widgets) {
        // The given list itself becomes the widget collection, so later changes to that list show
        // up in this page.
        mWidgets = widgets;
    }

    public void setEdition(Edition edition) {
        mEdition = edition;
    }

    @Override
    public boolean hasResourceOnDisk() {
        boolean exists;
        // Failures while building the path, such as an edition id that cannot be found, are logged
        // and count as no file on disk.
        try {
            exists = FileHelper.isExisting(getImagePath());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
            exists = false;
        }

        return exists;
    }
}
