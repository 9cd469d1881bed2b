/*
 * ORMLite row that ties one category id to a subscription type, so a type can own many category
 * ids.
 */
package com.zaltafen.pmx_client.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One category id of a subscription type, stored as its own row.
 */
@DatabaseTable(tableName = "category_ids")
public class CategoryId {

    /**
     * Assigned by the database on insert, so an object built with the two-argument constructor
     * holds 0 here until it is created.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;

    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID, foreign = true)
    public SubscriptionType mSubscriptionType;

    /**
     * ORMLite needs this no-argument constructor to build objects from query rows.
     */
    public CategoryId() {
    }

    public CategoryId(long categoryId, SubscriptionType subscriptionType) {
        mCategoryId = categoryId;
        mSubscriptionType = subscriptionType;
    }

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";
}
