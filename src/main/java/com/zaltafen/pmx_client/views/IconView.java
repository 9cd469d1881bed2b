package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * TextView that shows one icon; the icons are the plain Unicode symbols of the R.string.icon_*
 * resources.
 */
public class IconView extends TextView {

    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The id must point to a string resource; the icon is text, not a drawable.
     */
    public void setIcon(int iconResourceId) {
        setText(iconResourceId);
    }

    public void setIcon(String icon) {
        setText(icon);
    }

    /**
     * Spins the icon, e.g. the progress circle while a widget downloads.
     */
    public void startRotateAnimation() {
        // Runs as R.anim.rotate_animation defines it until stopRotateAnimation clears it.
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation));
    }

    public void stopRotateAnimation() {
        clearAnimation();
    }
}
