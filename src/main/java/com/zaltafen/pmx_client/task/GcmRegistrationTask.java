package com.zaltafen.pmx_client.task;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltafen.pmx_client.utils.Branding;

import java.io.IOException;

/**
 * Registers the device with GCM under the branding's sender id and delivers the registration id.
 */
public class GcmRegistrationTask extends BaseTask<Void, Void, String> {

    private final Context mContext;

    public GcmRegistrationTask(Context context, BaseTask.TaskListener<String> listener) {
        super(listener);
        mContext = context;
    }

    /**
     * Runs without parameters, so params is null.
     */
    @Override
    protected String doInBackground(Void... params) {
        try {
            // Blocks on the network, so it must run off the UI thread. The sender id comes from
            // Branding.
            return GoogleCloudMessaging.getInstance(mContext).register(Branding.getString(Branding.GCM_SENDER_ID));
        } catch (IOException e) {
            logException(":: doInBackground ::", e);
            // Makes onPostExecute call onTaskFailed instead of passing on the null result.
            mException = e;
            return null;
        }
    }
}
