/*
 * Reacts to connectivity broadcasts by comparing the current network state with a static flag left
 * by the previous broadcast. Only a change from disconnected to connected resumes downloads, while
 * reconnection and every offline broadcast post a NetworkChangedEvent on the event bus.
 */
package com.zaltafen.pmx_client.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;

/**
 * Listens the internet connection state changes. Resumes downloading if
 * connection has appeared.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Static so the last seen state outlives each receiver instance; it starts false, so the first
     * connected broadcast counts as a reconnection.
     */
    private static boolean mIsAlreadyConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = NetworkHelper.isNetworkAvailable();
        if (isConnected && !mIsAlreadyConnected) {
            DownloadManager.getInstance().handleInternetReconnection();
            mIsAlreadyConnected = true;
            EventBusProvider.getInstance().post(new NetworkChangedEvent());
        } else if (!isConnected) {
            mIsAlreadyConnected = false;
            EventBusProvider.getInstance().post(new NetworkChangedEvent());
        }
    }
}
