/*
 * A spinning progress icon: it loads a rotation animation and starts it as soon as it is built,
 * and show and dismiss switch that animation on or off together with the view's visibility.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zaltafen.pmx_client.R;

public class ProgressCircleView extends IconView {

    private Animation mAnimation;

    public ProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startAnimation();
    }

    private void startAnimation() {
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation);
        startAnimation(mAnimation);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void dismiss() {
        clearAnimation();
        setVisibility(GONE);
    }

    /**
     * dismiss cleared the animation, so show starts the instance loaded in the constructor again
     * before making the view visible.
     */
    public void show() {
        startAnimation(mAnimation);
        setVisibility(VISIBLE);
    }
}
