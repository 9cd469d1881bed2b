/*
 * A hotzone for text widgets. It draws the normal outline only when the control has an icon and
 * keeps the base search highlight.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.zaltafen.pmx_client.enums.WidgetType;

public class TextHotzoneView extends HotzoneView {

    private boolean mHasIcon;

    public TextHotzoneView(final RectF rectF, final long widgetId, final WidgetType widgetType, final boolean hasIcon) {
        super(rectF, widgetId, widgetType);
        mHasIcon = hasIcon;
    }

    public void drawHotzone(Canvas canvas){
        if (mHasIcon) {
            super.drawHotzone(canvas);
        }
    }
}
