package com.zaltafen.pmx_client.models.edition;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * data object representing a widget
 */
@DatabaseTable(tableName = "widgets")
public class Widget extends DownloadableFile implements HasResource {

    // database columns
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_PAGE_ID = "page_id";
    public static final String DB_COLUMN_TYPE = "type";
    public static final String DB_COLUMN_DESCRIPTION = "description";
    public static final String DB_COLUMN_CONTENT = "content";
    public static final String DB_COLUMN_X = "x";
    public static final String DB_COLUMN_Y = "y";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_IS_TAPPABLE = "is_tappable";
    public static final String DB_COLUMN_ICON = "icon";
    public static final String DB_COLUMN_RESOURCE_ID = "resource_id";
    public static final String DB_COLUMN_WIDGET_CONTROLS_ID = "widget_controls_id";

    private static final String LOG_TAG = Widget.class.getSimpleName();

    public static final String KEY_IMAGE = "image";
    public static final String KEY_CLIPPING = "image_clipping";
    public static final String KEY_TEXT = "text";
    public static final String KEY_AUDIO = "audio";
    public static final String KEY_VIDEO = "video";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_MAPS = "maps";
    public static final String KEY_GALLERY = "gallery";
    public static final String KEY_CLASSIC = "classic";
    public static final String KEY_FACEBOOK = "facebook";
    public static final String KEY_TWITTER = "twitter";
    public static final String KEY_PAGE = "page";
    public static final String KEY_URL_EXTERN = "url_extern";
    public static final String KEY_URL_INTERN = "url_intern";
    public static final String KEY_GAME = "game";
    public static final String KEY_YOUTUBE = "youtube";

    // database id
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName(DB_COLUMN_ID)
    public long mId;

    @DatabaseField(columnName = DB_COLUMN_CONTENT)
    @SerializedName(DB_COLUMN_CONTENT)
    public String mContent;

    @DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
    @SerializedName(DB_COLUMN_DESCRIPTION)
    public String mDescription;

    // position y of the widget
    @DatabaseField(columnName = DB_COLUMN_Y)
    @SerializedName(DB_COLUMN_Y)
    public int mY;

    // position x of the widget
    @DatabaseField(columnName = DB_COLUMN_X)
    @SerializedName(DB_COLUMN_X)
    public int mX;

    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    @SerializedName(DB_COLUMN_WIDTH)
    public int mWidth;

    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    @SerializedName(DB_COLUMN_HEIGHT)
    public int mHeight;

    // used to create the associated database table between widget & page
    // NOT mapped on api model, cause it's a relation resource
    @DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true, foreignAutoRefresh = true)
    private Page mPage;

    @DatabaseField(columnName = DB_COLUMN_TYPE)
    @SerializedName(DB_COLUMN_TYPE)
    private String mType;

    // Defining collection to be used in the ORM for mapping foreign key
    @ForeignCollectionField(columnName = DB_COLUMN_WIDGET_CONTROLS_ID)
    @SerializedName("controls")
    private Collection<WidgetControl> mControls;

    /**
     * Not a database or JSON field, so it is lost when the widget is reloaded and has to be set
     * again.
     */
    private long mFallbackEditionId;


    /**
     * Required zero-argument constructor for ORM
     */
    public Widget() {
    }


    @Override
    public long getId() {
        return mId;
    }


    /**
     * returns the edition id of the page this widget is child of
     *
     * @return long, edition id of page of widget, if exists
     * @throws PageNotFoundException
     */
    @Override
    public long getEditionId() throws PageNotFoundException {
        // Without a page there is no edition to ask, so the fallback id is not consulted in this
        // case.
        if (mPage == null) throw new PageNotFoundException();
        try {
            return mPage.getEditionId();
        } catch (EditionNotFoundException e) {
            // if this widget has set a fallback id for the edition, use it
            if (mFallbackEditionId != 0) {
                return mFallbackEditionId;
            }
            // else throw a page not found exception
            throw new PageNotFoundException();
        }
    }


    public List<WidgetControl> getWidgetControls() {
        // Returns a fresh list every time, so callers can change it without touching the ORM
        // collection; null or empty gives an empty list.
        return Utils.isCollectionEmpty(mControls)
                ? new ArrayList<WidgetControl>()
                : new ArrayList<>(mControls);
    }


    /**
     * sets the id of the page this widget is child of
     *
     * @param pageId long, page id to set
     */
    public void setPageId(long pageId) {
        // Creates a page holding only the id; other page fields stay at their defaults until the
        // ORM refreshes the row.
        mPage = new Page(pageId);
    }


    public void setPage(Page page) {
        mPage = page;
    }


    public long getPageId() throws PageNotFoundException {
        if (mPage == null) throw new PageNotFoundException();
        return mPage.mId;
    }


    /**
     * returns the relative path of the page of this widget, if exists
     *
     * @return String, path to page inside edition
     * @throws EditionNotFoundException
     * @throws PageNotFoundException
     */
    public String getPagePath() throws EditionNotFoundException, PageNotFoundException {
        if (mPage == null) throw new PageNotFoundException();
        return mPage.getImagePath();
    }


    public int getPageIndex() throws PageNotFoundException {
        if (mPage == null) throw new PageNotFoundException();
        return mPage.mIndex;
    }


    public int getPagePosition() throws PageNotFoundException {
        if (mPage == null) throw new PageNotFoundException();
        return mPage.mPosition;
    }


    @Override
    public void deleteResources() throws EditionNotFoundException, PageNotFoundException {
        // Fails with the same exceptions as getFilePath when the page or edition cannot be
        // resolved.
        FileHelper.deleteFile(getFilePath());
    }


    @Override
    public String getDownloadUrl() {
        // The content field serves as the download URL for file widgets.
        return mContent;
    }


    /**
     * use with caution! only set when necessary because it defines what kind of widget this is
     *
     * @param type String
     */
    public void setType(String type) {
        mType = type;
    }


    /**
     * indicates if the widget needs to be opened within a external browser
     *
     * @return boolean
     */
    public boolean isExternalBrowserWidget() {
        WidgetType type = getType();
        // Throws NullPointerException if mType is null, because getType is called first.
        return type.equals(WidgetType.URL_EXTERN) ||
                type.equals(WidgetType.YOUTUBE) ||
                type.equals(WidgetType.FACEBOOK) ||
                type.equals(WidgetType.TWITTER);
    }


    /**
     * returns the type of widget
     *
     * @return WidgetType, based on mType
     */
    public WidgetType getType() {
        // Throws if mType is null. Unknown strings fall back to CLASSIC, and no key maps to GAME
        // or HTML, so those types never come from this method.
        return mType.equals(KEY_IMAGE)
                ? WidgetType.IMAGE
                : (mType.equals(KEY_CLIPPING)
                ? WidgetType.IMAGE_CLIPPING
                : (mType.equals(KEY_AUDIO)
                ? WidgetType.AUDIO
                : (mType.equals(KEY_VIDEO)
                ? WidgetType.VIDEO
                : (mType.equals(KEY_EMAIL)
                ? WidgetType.EMAIL
                : (mType.equals(KEY_MAPS)
                ? WidgetType.MAPS
                : (mType.equals(KEY_GALLERY)
                ? WidgetType.GALLERY
                : (mType.equals(KEY_FACEBOOK)
                ? WidgetType.FACEBOOK
                : (mType.equals(KEY_TWITTER)
                ? WidgetType.TWITTER
                : (mType.equals(KEY_TEXT)
                ? WidgetType.TEXT
                : (mType.equals(KEY_CLASSIC)
                ? WidgetType.CLASSIC
                : (mType.equals(KEY_PAGE)
                ? WidgetType.PAGE
                : (mType.equals(KEY_URL_INTERN)
                ? WidgetType.URL_INTERN
                : (mType.equals(KEY_URL_EXTERN)
                ? WidgetType.URL_EXTERN
                : (mType.equals(KEY_YOUTUBE)
                ? WidgetType.YOUTUBE
                : WidgetType.CLASSIC))))))))))))));
    }


    public String getTypeAsString() {
        return mType;
    }

    /**
     * returns the path to the file of this widget
     *
     * @return String, path to widget file
     * @throws EditionNotFoundException
     * @throws PageNotFoundException
     */
    public String getFilePath() throws EditionNotFoundException, PageNotFoundException {
        return FileHelper.getPathToWidget(this);
    }


    public String getLocalFilePath() throws EditionNotFoundException, PageNotFoundException {
        return FileHelper.getLocalFilePath(getFilePath());
    }


    public String getFileSuffix() {
        WidgetType type = getType();
        switch (type) {
            case IMAGE:
                // Local files of these types are stored under a path ending in this suffix, so
                // changing it orphans files already downloaded.
                return ".jpg";
            case IMAGE_CLIPPING:
                return ".jpg";
            case AUDIO:
                return ".mp3";
            case VIDEO:
                return ".mp4";
            default:
                // we dont need a file, so we return a directory separator
                return File.separator;
        }
    }


    public void setWidgetControls(List<WidgetControl> widgetControls) {
        // Replaces the ORM foreign collection with a plain list, so later changes to this list are
        // not written back to the database through it.
        mControls = widgetControls;
    }


    public boolean isFileWidget() {
        WidgetType type = getType();
        return type.equals(WidgetType.AUDIO) ||
                type.equals(WidgetType.VIDEO) ||
                type.equals(WidgetType.IMAGE) ||
                type.equals(WidgetType.IMAGE_CLIPPING);
    }


    public boolean isDownloadableWidget() {
        WidgetType type = getType();
        // HTML is listed, but getType never returns it, so that branch cannot match here.
        return type.equals(WidgetType.AUDIO) ||
                type.equals(WidgetType.CLASSIC) ||
                type.equals(WidgetType.IMAGE) ||
                type.equals(WidgetType.GALLERY) ||
                type.equals(WidgetType.VIDEO) ||
                type.equals(WidgetType.MAPS) ||
                type.equals(WidgetType.HTML);
    }


    public void setContent(String content) {
        mContent = content;
    }


    @Override
    public boolean hasResourceOnDisk() {
        boolean exists;
        try {
            // Any failure while building the path, such as a missing page or edition, counts as
            // "not on disk" and does not propagate.
            exists = FileHelper.isExisting(getFilePath());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
            exists = false;
        }
        return exists;
    }


    public void setFallbackEditionId(long editionId) {
        mFallbackEditionId = editionId;
    }
}
