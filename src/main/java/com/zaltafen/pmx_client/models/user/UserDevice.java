/*
 * Holds the identifying fields of one device, each mapped by Gson to a snake_case JSON key such as
 * os_version; the class has no behaviour of its own.
 */
package com.zaltafen.pmx_client.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * A device entry of the user resource.
 */
public class UserDevice {

    @SerializedName("uuid")
    public String mUuid;

    @SerializedName("model")
    public String mModel;

    @SerializedName("os")
    public String mOs;

    @SerializedName("os_version")
    public String mOsVersion;

    @SerializedName("app_version")
    public String mAppVersion;
}
