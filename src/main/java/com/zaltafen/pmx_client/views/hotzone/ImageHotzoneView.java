/*
 * A hotzone for image widgets. It draws its normal outline only when the control has an icon and
 * never draws the search highlight, but tap detection is inherited unchanged.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.zaltafen.pmx_client.enums.WidgetType;

public class ImageHotzoneView extends HotzoneView {

    private boolean mHasIcon;

    public ImageHotzoneView(final RectF rectF, final long widgetId, final WidgetType widgetType, final boolean hasIcon) {
        super(rectF, widgetId, widgetType);
        mHasIcon = hasIcon;
    }

    /**
     * With no icon, the area stays clickable but is not drawn.
     */
    public void drawHotzone(Canvas canvas){
        if (mHasIcon) {
            super.drawHotzone(canvas);
        }
    }

    @Override
    public void drawSearchHotzone(Canvas canvas) {
        // Disable search hotzone
    }
}
