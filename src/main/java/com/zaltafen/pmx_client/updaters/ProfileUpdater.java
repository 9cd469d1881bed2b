/*
 * Requests the user profile from the server and persists it as a Profile with
 * PersistProfileResponseTask. The base server URL serves as the request URL for ETag removal.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistProfileResponseTask;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

public class ProfileUpdater extends BaseUpdater<Profile> {

    private static final String LOG_TAG = ProfileUpdater.class.getSimpleName();

    public ProfileUpdater(UpdateListener updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        // ServerHelper chooses the URL itself, so no field is needed here.
        ServerHelper.sendProfileRequest(this);
    }

    @Override
    protected BasePersistJsonResponseTask<Profile> getPersistResponseTask() {
        return new PersistProfileResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        // Never actually throws, since tryGetBaseServerUrl catches the URL failure itself.
        return tryGetBaseServerUrl();
    }

    /**
     * Returns the base server URL, or an empty string after logging when ServerUrlHolder throws
     * BaseServerUrlException.
     */
    private static String tryGetBaseServerUrl() {
        String baseServerUrl;
        try {
            baseServerUrl = ServerUrlHolder.getBaseServerUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            baseServerUrl = "";
        }
        return baseServerUrl;
    }
}
