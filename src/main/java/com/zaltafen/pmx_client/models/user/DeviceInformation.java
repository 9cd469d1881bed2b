/*
 * Fills the inherited device fields from the running device when constructed and serializes them
 * with Gson, wrapped under a single device key.
 */
package com.zaltafen.pmx_client.models.user;

import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * This device's data, sent as the body of the account and logout requests.
 */
public class DeviceInformation extends UserDevice {

    public DeviceInformation() {
        // Reads the ANDROID_ID secure setting through the application's content resolver, so the
        // application instance must exist before any construction.
        mUuid = Settings.Secure.getString(PMXApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        mModel = Build.MODEL;
        mOs = "android";
        mOsVersion = Build.VERSION.RELEASE;
        mAppVersion = Utils.tryGetAppVersionName();
    }

    /**
     * Gives {"device":{...}}.
     */
    public String toJsonString() {
        // Gson writes the inherited fields under their serialized names, e.g.
        // {"device":{"uuid":...,"model":...,"os":"android",...}}.
        return "{\"device\":" + new Gson().toJson(this) + "}";
    }
}
