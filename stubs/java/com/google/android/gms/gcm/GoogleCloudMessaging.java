/*
 * Stand-in for Google Cloud Messaging in Google Play services, which cannot be had here. Written
 * from the app's calls only: registration needs no network and no message arrives.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns an id that stays the same for this app, device and senders.
     */
    public String register(String... senderIds) throws IOException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String key = context.getPackageName() + ":" + androidId + ":" + Arrays.toString(senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
    }
}
