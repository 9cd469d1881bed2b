/*
 * Stores Google subscriptions in their own ORMLite table, and each new instance writes TYPE_GOOGLE
 * into the service_type column.
 */
package com.zaltafen.pmx_client.models.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "google_subscriptions")
public class GoogleSubscription extends Subscription {

    @DatabaseField(columnName = Subscription.DB_COLUMN_SERVICE_TYPE)
    public int mServiceType = Subscription.TYPE_GOOGLE;
}
