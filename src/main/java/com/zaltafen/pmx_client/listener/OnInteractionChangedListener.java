package com.zaltafen.pmx_client.listener;

/**
 * Receives changes of the zoom state; paging is allowed only while zoomed out.
 */
public interface OnInteractionChangedListener {

    public enum ZoomMode {
        ZOOMED_IN,
        ZOOMED_OUT
    }

    /**
     * Block paging on ZOOMED_IN and allow it again on ZOOMED_OUT.
     */
    public void onZoomChanged(ZoomMode mode);
}
