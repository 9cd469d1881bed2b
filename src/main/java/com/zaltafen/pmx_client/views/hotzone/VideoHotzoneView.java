/*
 * A hotzone for video widgets that never draws and never reports a tap. It still keeps a mapped
 * screen rect that callers can read through the getters.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.zaltafen.pmx_client.enums.WidgetType;

public class VideoHotzoneView extends HotzoneView {

    public VideoHotzoneView(final RectF rectF, final long widgetId, final WidgetType widgetType) {
        super(rectF, widgetId, widgetType);
    }

    /**
     * Returning false keeps a tap over a video from ever posting a hotzone click event.
     */
    @Override
    public boolean isClicked(int x, int y) {
        return false;
    }

    @Override
    public void drawHotzone(Canvas canvas) {
        // Disable hotzone for video
    }

    @Override
    public void drawSearchHotzone(Canvas canvas) {
        // Disable search hotzone for video
    }
}
