/*
 * Maps one subscription entry both from the server's JSON, through Gson, and to a row of the
 * subscription_types table, through ORMLite. The scalar fields use the same column name as their
 * JSON key, except the second store product id, whose column name differs from its key. Category
 * ids come by one of two routes: Gson fills the plain list, and a database read fills the eager
 * foreign collection instead. getCategoryIds joins the two routes into one cached list on first
 * use.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A subscription offered by the profile. Its category ids come from the JSON list, or after a
 * database read from the CategoryId rows.
 */
@DatabaseTable(tableName = "subscription_types")
public class SubscriptionType extends AbstractDataObject {

    /**
     * Primary key of the table and the value getId returns.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    /**
     * "months" means monthly; any other unit is shown as yearly.
     */
    @SerializedName("duration_unit")
    @DatabaseField(columnName = DB_COLUMN_DURATION_UNIT)
    public String mDurationUnit;

    @SerializedName("price")
    @DatabaseField(columnName = DB_COLUMN_PRICE)
    public String mPrice;

    @SerializedName("currency")
    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    public String mCurrency;

    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;

    @SerializedName("amazon_sku")
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;

    /**
     * Has no database column, so after a database read it stays null until getCategoryIds builds
     * it from the rows.
     */
    @SerializedName("category_ids")
    private List<Long> mCategoryIds;

    /**
     * ORMLite fills this eagerly when the row is read; it is used only while the JSON list is
     * absent.
     */
    @ForeignCollectionField(eager = true)
    private Collection<CategoryId> mCategoryIdRows;

    @Override
    public long getId() {
        return mId;
    }

    /**
     * An empty list means the subscription is valid for every category.
     */
    public List<Long> getCategoryIds() {
        // The list is built only once. A JSON-parsed object keeps its own list, and a
        // database-read one copies each row's id in collection order. With neither source the
        // result is an empty list, and that empty list is cached as well.
        if (mCategoryIds == null) {
            mCategoryIds = new ArrayList<>();
            if (mCategoryIdRows != null) {
                for (CategoryId categoryId : mCategoryIdRows) {
                    mCategoryIds.add(categoryId.mCategoryId);
                }
            }
        }
        // Returns the cached list itself, so a caller that changes it changes what later calls
        // return.
        return mCategoryIds;
    }

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_DURATION_UNIT = "duration_unit";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
}
