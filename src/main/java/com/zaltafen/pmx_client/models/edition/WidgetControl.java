/*
 * Stores one control button's position, size and icon, mapped both to a database row and to JSON
 * fields. The button's widget type, content, page id and local file path are not stored here; they
 * are read through the linked Widget. The ORM fills that link from the widget_id column and
 * refreshes it automatically. A blank Widget is created when the field is set up, so setWidgetId
 * can record an id before any row is loaded.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * data object representing a widget control button
 *
 */
public class WidgetControl extends AbstractDataObject {

    // database columns
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    public static final String DB_COLUMN_X = "x";
    public static final String DB_COLUMN_Y = "y";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_ICON = "icon";

    // database id - NOTE: its the id of the resource on the API!
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName(DB_COLUMN_ID)
    public long mId;

    // position y of the control
    @DatabaseField(columnName = DB_COLUMN_Y)
    @SerializedName(DB_COLUMN_Y)
    public int mY;

    // position x of the control
    @DatabaseField(columnName = DB_COLUMN_X)
    @SerializedName(DB_COLUMN_X)
    public int mX;

    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    @SerializedName(DB_COLUMN_WIDTH)
    public int mWidth;

    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    @SerializedName(DB_COLUMN_HEIGHT)
    public int mHeight;

    // icon for this control button
    @DatabaseField(columnName = DB_COLUMN_ICON)
    @SerializedName(DB_COLUMN_ICON)
    public String mIcon;

    // foreign collection link to the Widget that has this WidgetControl
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, foreign = true, foreignAutoRefresh = true)
    private Widget mWidget = new Widget();


    /**
     * Required zero-argument constructor for ORM
     */
    public WidgetControl() {
    }


    @Override
    public long getId() {
        return mId;
    }


    public long getWidgetId() {
        return mWidget.mId;
    }


    /**
     * Writes the id into the current Widget object in place; any other code holding that same
     * Widget sees the new id.
     */
    public void setWidgetId(long widgetId) {
        mWidget.mId = widgetId;
    }


    /**
     * A Widget that has no page, such as the blank default one, makes this throw
     * PageNotFoundException.
     */
    public long getPageId() throws PageNotFoundException {
        return mWidget.getPageId();
    }


    public WidgetType getType() {
        return mWidget.getType();
    }


    public String getContent() {
        return mWidget.mContent;
    }


    /**
     * The linked Widget builds this path through FileHelper from its page and edition, so it
     * throws when either of them is missing.
     */
    public String getLocalFilePath() throws EditionNotFoundException, PageNotFoundException {
        return mWidget.getLocalFilePath();
    }


    /**
     * Maps the icon key to a string resource. For example, "video" gives icon_play, while "page",
     * "url_extern" or any other unmatched key gives icon_link. mIcon must not be null, because
     * equals is called on it.
     */
    public int getWidgetIconId() {
        return mIcon.equals(Widget.KEY_IMAGE)
                ? R.string.icon_image
                : (mIcon.equals(Widget.KEY_TEXT)
                ? R.string.icon_text
                : (mIcon.equals(Widget.KEY_AUDIO)
                ? R.string.icon_audio
                : (mIcon.equals(Widget.KEY_VIDEO)
                ? R.string.icon_play
                : (mIcon.equals(Widget.KEY_EMAIL)
                ? R.string.icon_email
                : (mIcon.equals(Widget.KEY_MAPS)
                ? R.string.icon_gmap
                : (mIcon.equals(Widget.KEY_GALLERY)
                ? R.string.icon_image_gallery_widget
                : (mIcon.equals(Widget.KEY_FACEBOOK)
                ? R.string.icon_facebook
                : (mIcon.equals(Widget.KEY_TWITTER)
                ? R.string.icon_twitter
                : (mIcon.equals(Widget.KEY_YOUTUBE)
                ? R.string.icon_youtube
                : R.string.icon_link)))))))));
    }
}
