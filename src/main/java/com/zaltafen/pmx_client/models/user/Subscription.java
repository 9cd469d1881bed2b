/*
 * Models a store subscription that Gson fills from a HAL JSON object and ORMLite persists, with
 * Google and Amazon subclasses mapped to separate tables. The _links object comes only from JSON
 * and has no column, so after parsing, initUrlsFromJsonHalLinks must copy the self and
 * cancellation URLs out of it into the persisted string fields. Without that call, a subscription
 * saved straight from JSON has no URLs. The factory methods build subclass instances with their
 * service type set, and getId exposes the server id, which is also the table's primary key.
 */
package com.zaltafen.pmx_client.models.user;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.hal.links.SubscriptionLinks;

import java.util.Date;

/**
 * Has no service type field of its own; each subclass declares mServiceType against the shared
 * DB_COLUMN_SERVICE_TYPE name.
 */
public class Subscription extends AbstractDataObject {
    public static final String LOG_TAG = Subscription.class.getSimpleName();

    // --- Types ---

    public static final int TYPE_GOOGLE = 0;
    /**
     * Values stored in the service_type column, shared by both subclass tables.
     */
    public static final int TYPE_AMAZON = 1;

    // --- Columns ---

    public static final String DB_COLUMN_ID = "id";
    /**
     * Column names are shared by both subclass tables because each table maps the fields inherited
     * from this class.
     */
    public static final String DB_COLUMN_FROM = "from";
    public static final String DB_COLUMN_TO = "to";
    public static final String DB_COLUMN_IS_CANCELLED = "is_cancelled";
    public static final String DB_COLUMN_SELF_URL = "self_url";
    public static final String DB_COLUMN_CANCELLATION_URL = "cancellation_url";
    public static final String DB_COLUMN_SERVICE_TYPE = "service_type";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";

    // --- Json HAL objects ---

    @SerializedName("_links")
    private SubscriptionLinks mLinks;

    // --- DB id field ---

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    // --- DB columns ---

    @DatabaseField(columnName = DB_COLUMN_FROM)
    @SerializedName("from")
    public Date mFrom;

    @DatabaseField(columnName = DB_COLUMN_TO)
    @SerializedName("to")
    public Date mTo;

    @DatabaseField(columnName = DB_COLUMN_IS_CANCELLED)
    @SerializedName("cancelled")
    public boolean mIsCancelled;

    /**
     * Has no JSON name; it is filled only from the HAL links by initUrlsFromJsonHalLinks.
     */
    @DatabaseField(columnName = Subscription.DB_COLUMN_SELF_URL)
    public String mSelfUrl;

    /**
     * Like mSelfUrl, it is filled from the cancellation link after parsing.
     */
    @DatabaseField(columnName = Subscription.DB_COLUMN_CANCELLATION_URL)
    public String mCancellationUrl;

    @DatabaseField(columnName = Subscription.DB_COLUMN_SUBSCRIPTION_TYPE_ID)
    @SerializedName("subscription_type_id")
    public long mSubscriptionTypeId;

    // --- Creators ---

    public static GoogleSubscription createGoogleSubscription() {
        // Sets the same value that the GoogleSubscription field initializer already assigns.
        GoogleSubscription subscription = new GoogleSubscription();
        subscription.mServiceType = Subscription.TYPE_GOOGLE;
        return subscription;
    }

    public static AmazonSubscription createAmazonSubscription() {
        AmazonSubscription subscription = new AmazonSubscription();
        subscription.mServiceType = Subscription.TYPE_AMAZON;
        return subscription;
    }

    @Override
    public long getId() {
        // The server JSON id and the primary key are the same value, so saving a re-fetched
        // subscription refers to the same row.
        return mId;
    }

    // --- Json Links ---

    public void initUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        // checkLinks runs first and is the only step that can throw, so a missing _links object
        // stops the call before either URL changes. A single missing link is only logged, and the
        // other URL is still read.
        checkLinks();
        tryInitSelfUrl();
        tryCancellationUrl();
    }

    /**
     * If the self link is absent, the error is logged and mSelfUrl keeps its previous value.
     */
    private void tryInitSelfUrl() {
        try {
            mSelfUrl = mLinks.getSelfUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: tryInitSelfUrl ::", e);
        }
    }

    /**
     * If the cancellation link is absent, the error is logged and mCancellationUrl keeps its
     * previous value.
     */
    private void tryCancellationUrl() {
        try {
            mCancellationUrl = mLinks.getCancellationUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: tryCancellationUrl ::", e);
        }
    }

    /**
     * Reports the whole _links object as missing, so callers can tell it apart from a single
     * absent link.
     */
    private void checkLinks() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("subscription.mLinks");
        }
    }
}
