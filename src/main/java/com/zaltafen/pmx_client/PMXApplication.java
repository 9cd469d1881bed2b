/*
 * Sets up the process-wide helpers when the process starts and keeps a static reference to itself
 * for code that has no Context. The order matters: Branding is set up first because the user
 * agent, base URL and debug logging read it, and PreferencesHelper is set up before the stored
 * auth token is read from it.
 */
package com.zaltafen.pmx_client;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.NetworkStateReceiver;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.VersionMigrator;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.DebugLogger;

/**
 * The app's process-wide context; sets up the singletons every part of the app relies on.
 */
public class PMXApplication extends Application {

    private static final String LOG_TAG = PMXApplication.class.getSimpleName();

    /**
     * Null until onCreate has run; getInstance and getDisplayMetrics depend on it.
     */
    private static PMXApplication sInstance;

    public static PMXApplication getInstance() {
        return sInstance;
    }

    /**
     * The live metrics, so a rotation is reflected.
     */
    public static DisplayMetrics getDisplayMetrics() {
        return sInstance.getResources().getDisplayMetrics();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any helper is set up, so those helpers can already reach the instance.
        sInstance = this;
        Branding.instantiate(this);
        PreferencesHelper.instantiate();
        // Covers stored in an earlier session are told apart from this session's ones.
        PreferencesHelper.setSessionId(System.currentTimeMillis());
        ServerHelper.instantiate(this);
        if (Branding.isAmazonAppStore()) {
            ServerHelper.setAmazonSpecificUserAgent(this);
        }
        ServerHelper.setAuthToken(PreferencesHelper.getAuthToken());
        // A failing base URL is only logged; startup goes on without it.
        try {
            ServerUrlHolder.setBaseServerUrl(Branding.getString(Branding.BASE_URL));
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        DebugLogger.setIsInDebugMode(Branding.isDebugLoggingEnabled());
        DownloadManager.instantiate();
        registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        VersionMigrator.migrateInBackground(null);
    }
}
