package com.zaltafen.pmx_client.listener;

/**
 * Receives the end of saving a bitmap to disk.
 */
public interface OnBitmapSavedListener {

    /**
     * Called once saving has ended; it carries no success flag.
     */
    public void onBitmapSaved();
}
