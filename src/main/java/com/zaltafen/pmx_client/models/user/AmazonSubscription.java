/*
 * Stores Amazon subscriptions in their own ORMLite table, and each new instance writes TYPE_AMAZON
 * into the service_type column.
 */
package com.zaltafen.pmx_client.models.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "amazon_subscriptions")
public class AmazonSubscription extends Subscription {

    @DatabaseField(columnName = Subscription.DB_COLUMN_SERVICE_TYPE)
    public int mServiceType = Subscription.TYPE_AMAZON;
}
