package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.GcmRegistrationTask;
import com.zaltafen.server.communication.tools.DebugLogger;

/**
 * Entry point for GCM registration; it also receives the result of the background registration
 * task as its listener.
 */
public class GcmHelper implements BaseTask.TaskListener<String> {

    private static final String LOG_TAG = GcmHelper.class.getSimpleName();

    /**
     * Request code for the Google Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Context reference.
     */
    private Context mContext;

    public void handleRegisterGcm(Activity activity) {
        // Stored before the Play Services check, because checkPlayServices and the later
        // registration steps read mContext rather than the activity parameter.
        mContext = activity;
        if (checkPlayServices(activity)) {
            registerGcmIfNotRegistered();
        } else {
            Log.w(LOG_TAG, "Google GCM not found");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices(Activity activity) {
        // Checks against mContext, which handleRegisterGcm has just set to the same activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        boolean result = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            // On failure this may show a dialog or finish the activity, and registration is
            // skipped either way.
            tryToRecoverWithErrorDialog(resultCode, activity);
            result = false;
        }
        return result;
    }

    /**
     * Shows an error dialog if the error is recoverable, otherwise finishes the
     * activity.
     * 
     * @param resultCode
     */
    private void tryToRecoverWithErrorDialog(int resultCode, Activity activity) {
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            // The dialog uses PLAY_SERVICES_RESOLUTION_REQUEST as its request code, so the
            // activity's result handler must recognise the same value.
            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Log.i(LOG_TAG, "This device is not supported.");
            // When the error cannot be resolved by the user, the calling activity is closed.
            activity.finish();
        }
    }

    /**
     * Register the device in the Google GCM service. If the device isn't
     * registered or has updated to a new version of the application then we
     * register it.
     */
    private void registerGcmIfNotRegistered() {
        if (isNotRegistered()) {
            registerInBackground();
        }
    }

    private boolean isNotRegistered() {
        // Treats an empty ID, including the one returned after an app update, as "not registered".
        return TextUtils.isEmpty(getRegistrationId());
    }

    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * <p>
     * If the application has been updated, an empty string is returned so the
     * device registers again.
     * 
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId() {
        String registrationId = PreferencesHelper.getGcmRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            Log.w(LOG_TAG, "GCM registrationId is empty.");
            registrationId = "";
        } else if (Utils.isApplicationUpdated(mContext)) {
            Log.w(LOG_TAG, "App version changed.");
            registrationId = "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM service in the background.
     */
    private void registerInBackground() {
        // Registration runs off the calling thread; the result comes back through onTaskFinished
        // or onTaskFailed on this helper.
        Utils.executeBackgroundTask(new GcmRegistrationTask(mContext, this));
    }

    @Override
    public void onTaskFinished(String result) {
        DebugLogger.d("GCM Registration ID = " + result);
        // The new ID is sent to the server here and is not saved to preferences, so the next
        // isNotRegistered check depends on that call.
        Utils.postGCMRegistrationIdToServer(mContext, result);
    }

    @Override
    public void onTaskFailed(Exception exception) {
        // Only logged; a later handleRegisterGcm call will try to register again because no ID was
        // stored.
        Log.e(LOG_TAG, "GCM Registration Id server request failed " + exception);
    }
}
