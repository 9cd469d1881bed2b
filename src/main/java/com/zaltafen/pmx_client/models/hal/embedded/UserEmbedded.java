/*
 * Gson fills the device, Google subscription and Amazon subscription lists from a user's embedded
 * JSON by their keys. A missing key leaves that list null. The two setters replace only the
 * subscription lists.
 */
package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.user.AmazonSubscription;
import com.zaltafen.pmx_client.models.user.GoogleSubscription;
import com.zaltafen.pmx_client.models.user.UserDevice;

import java.util.List;

/**
 * HAL embedded data object for the user resource.
 *
 */
public class UserEmbedded {

    @SerializedName("devices")
    public List<UserDevice> mUserDevices;
    @SerializedName("google_subscriptions")
    public List<GoogleSubscription> mGoogleSubscriptions;
    @SerializedName("amazon_subscriptions")
    public List<AmazonSubscription> mAmazonSubscriptions;


    /**
     * Stores the given list reference as it is, so passing null clears the field.
     */
    public void setGoogleSubscriptions(List<GoogleSubscription> subscriptions) {
        mGoogleSubscriptions = subscriptions;
    }


    public void setAmazonSubscriptions(List<AmazonSubscription> subscriptions) {
        mAmazonSubscriptions = subscriptions;
    }


}
