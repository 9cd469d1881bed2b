/*
 * Mirrors one Google Play purchase field by field under its JSON key names; with private fields
 * and no accessors, its values are reached only by reflection such as Gson's.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Play purchase as given by its purchase data JSON.
 */
public class GoogleReceipt {

    @SerializedName("orderId")
    private String mOrderId;

    @SerializedName("packageName")
    private String mPackageName;

    @SerializedName("productId")
    private String mProductId;

    /**
     * Milliseconds since the epoch, which is beyond int range.
     */
    @SerializedName("purchaseTime")
    private long mPurchaseTime;

    @SerializedName("purchaseState")
    private int mPurchaseState;

    @SerializedName("developerPayload")
    private String mDeveloperPayload;

    @SerializedName("purchaseToken")
    private String mPurchaseToken;
}
