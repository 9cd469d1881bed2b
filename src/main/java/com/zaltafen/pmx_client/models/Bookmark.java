package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * Model to represent a bookmarks of the database table bookmarks.<br>
 * An entry will be persisted after first opening the edition at the corresponding page.
 * A bookmark contains of a page image and an edition.
 */
@DatabaseTable(tableName = Bookmark.DB_TABLE_NAME)
public class Bookmark {

    public static final String DB_TABLE_NAME = "bookmarks";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_PAGE_ID = "page_id";
    public static final String DB_COLUMN_PAGE_NUMBER = "page_number";

    /**
     * Internal id of the sqlite table
     */
    @DatabaseField(generatedId = true, columnName = DB_COLUMN_ID)
    private long mId;

    /**
     * Edition meta data which the bookmark was bookmarked
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true, foreignAutoRefresh = true)
    private Edition mEdition;

    /**
     * The corresponding page to its edition
     */
    @DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true, foreignAutoRefresh = true)
    private Page mPage;

    /**
     * The actual page number which should be displayed
     */
    @DatabaseField(columnName = DB_COLUMN_PAGE_NUMBER)
    private int mPageNumber;

    public Bookmark() {
    }

    /**
     * The page number is copied so it is still available when the page reference is absent.
     */
    public Bookmark(Edition bookmarkedEdition, Page lastOpenedPage) {
        mEdition = bookmarkedEdition;
        mPage = lastOpenedPage;
        mPageNumber = lastOpenedPage.mPosition;
    }


    /**
     * @return api id of the bookmarked edition
     * @throws EditionNotFoundException If the internal edition object of this class is null
     */
    public long getEditionId() throws EditionNotFoundException {
        if (mEdition == null) throw new EditionNotFoundException();
        return mEdition.mId;
    }

    public String getCoverTitle() throws EditionNotFoundException {
        if (mEdition == null) throw new EditionNotFoundException();
        return mEdition.mName;
    }

    /**
     * @return the id of the corresponding page of this bookmark.
     * @throws PageNotFoundException when the page object could not be found
     */
    public long getPageId() throws PageNotFoundException, BookmarkNotFoundException {
        // Without a loaded page the id is looked up in the database by this bookmark's internal
        // id, so the bookmark must already be persisted.
        return (mPage == null) ?
                DatabaseHelper.getPageIdOfBookmark(mId) : mPage.mId;
    }

    public int getPageNumber() {
        // A loaded page wins over the stored number, which may be stale.
        return (mPage == null) ? mPageNumber : mPage.mPosition;
    }

    public int getPageIndex() throws PageNotFoundException {
        if (mPage == null) throw new PageNotFoundException();
        return mPage.mIndex;
    }

    /**
     * @return internal id which is used to identify this class in the database
     */
    public long getInternalId() {
        return mId;
    }

    /**
     * @return file path to the thumbnail of the corresponding page of the bookmark
     * @throws EditionNotFoundException
     * @throws PageNotFoundException
     */
    public String getPageThumbnailPath() throws EditionNotFoundException, PageNotFoundException {
        if (mPage==null)
            throw new PageNotFoundException();

        return mPage.getThumbnailPath();
    }

    public String getBookmarkImagePath() throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        return FileHelper.getPathToBookmarkImage(this);
    }

    /**
     * Removes only the image file; the database row is left in place.
     */
    public void deleteResource() throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        FileHelper.deleteFile(getBookmarkImagePath());
    }
}
