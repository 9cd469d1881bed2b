/*
 * Models a special interest entry parsed from JSON by Gson and stored by ORMLite in the
 * special_interests table, with each JSON key mapped onto a column of the same name.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * SpecialInterest model class.
 */
@DatabaseTable(tableName = "special_interests")
public class SpecialInterest extends AbstractDataObject {

    /**
     * id = true makes the server id the primary key, and getId returns it as the object's
     * identity.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;

    /**
     * Kept as the raw int from the JSON, with no check on its range.
     */
    @SerializedName("action_type")
    @DatabaseField(columnName = DB_COLUMN_ACTION_TYPE)
    public int mActionType;

    @SerializedName("uri")
    @DatabaseField(columnName = DB_COLUMN_URI)
    public String mUri;

    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;

    @SerializedName("icon_uri")
    @DatabaseField(columnName = DB_COLUMN_ICON_URI)
    public String mIconUri;

    @Override
    public long getId() {
        return mId;
    }

    /**
     * Column names referenced by the annotations above; each matches its JSON key.
     */
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_ACTION_TYPE = "action_type";
    public static final String DB_COLUMN_URI = "uri";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_ICON_URI = "icon_uri";
}
