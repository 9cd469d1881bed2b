package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.views.hotzone.HotzoneView;

/**
 * Sent, if a hotzone in an image got clicked.
 */
public class HotzoneClickEvent {

    private HotzoneView mHotzoneView;

    public HotzoneClickEvent(HotzoneView hotzoneView) {
        mHotzoneView = hotzoneView;
    }

    /**
     * @return The widget id the hotzone contains.
     */
    public long getWidgetId() {
        // Reads the view's field when called, not when the event was posted, so it reflects the
        // view's state at read time.
        return mHotzoneView.mWidgetId;
    }

}
