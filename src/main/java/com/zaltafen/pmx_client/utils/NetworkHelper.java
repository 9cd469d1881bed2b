package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.server.communication.tools.DebugLogger;

/**
 * Utils class for handling network stuff.
 */
public class NetworkHelper {
    /**
     * In milliseconds when passed to URLConnection timeouts, so 100000 means 100 seconds.
     */
    public static final int TIMEOUT_URL_CONNECTION = 100000;

    /**
     * Checks network connectivity.
     * 
     * @return - true if the device has a working connection, false if not.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) PMXApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                // A network can be active but still connecting, so isConnected is checked rather
                // than just its presence.
                return activeNetworkInfo.isConnected();
            }
        }
        // Logged only when no active network exists, not when the active one is disconnected.
        DebugLogger.w("No Internet Connection");
        return false;
    }

    /**
     * Checks whether the device is connected to Wi-Fi.
     * 
     * @return - true if connected, false if not.
     */
    public static boolean isConnectedToWifi() {
        ConnectivityManager manager = (ConnectivityManager) PMXApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (manager != null && manager.getActiveNetworkInfo() != null) {
            // Wi-Fi state is read only when some network is active; otherwise the result is false.
            // A device without Wi-Fi has no Wi-Fi network info.
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnected = wifiInfo != null && wifiInfo.isConnected();
        } else {
            DebugLogger.w("Not connected to Wifi");
        }
        return isConnected;
    }
}
