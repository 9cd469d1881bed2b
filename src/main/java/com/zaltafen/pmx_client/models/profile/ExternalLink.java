/*
 * Acts as both the Gson target for a profile link and its ORMLite row, so an object parsed from
 * JSON can be stored as it is.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * A link of the profile shown on the imprint screen.
 */
@DatabaseTable(tableName = "external_links")
public class ExternalLink extends AbstractDataObject {

    /**
     * The server's id doubles as the primary key and is not generated, so it must already be set
     * when the row is created.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    @SerializedName("url")
    @DatabaseField(columnName = DB_COLUMN_URL)
    public String mUrl;

    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;

    @Override
    public long getId() {
        return mId;
    }

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_URL = "url";
    public static final String DB_COLUMN_POSITION = "position";
}
