package com.zaltafen.pmx_client.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Body that registers the device's push token with the server.
 */
public class GCMRegistrationId {

    @SerializedName("token")
    public String mRegistrationId;

    public GCMRegistrationId(String registrationId) {
        mRegistrationId = registrationId;
    }

    /**
     * Yields {"token": id}; with a null id Gson drops the field, giving {}.
     */
    public String toJSONString() {
        return new Gson().toJson(this);
    }
}
