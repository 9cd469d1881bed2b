package com.zaltafen.pmx_client.listener;

import android.graphics.Matrix;

/**
 * Receives the matrix of a zoomable image each time it changes.
 */
public interface OnImageChangeListener {

    /**
     * Called after each change with the matrix holding scale and translation.
     */
    public void onMatrixChanged(Matrix matrix);
}
