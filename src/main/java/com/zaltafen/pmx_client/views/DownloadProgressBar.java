package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * ProgressBar that displays the progress of the download of multiple element, such as pages
 * or banners.
 */
public class DownloadProgressBar extends ProgressBar {

    // Since ProgressBars don't handle Floats and the download progress must be
    // counted as a ratio of "downloaded / total" (i.e. 12/235), we need to
    // interpolate the progress with a factor, to have a smoother animation
    public static final int INTERPOLATION_FACTOR = 1000;

    public static final int DURATION_MILLIS = 500;

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Start with a max of 0 on the interpolated scale
        setMax(0);
    }

    @Override
    public synchronized void setMax(int max) {
        // Callers pass counts. For example, max 235 is stored as 235000.
        super.setMax(max * INTERPOLATION_FACTOR);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Unlike setMax, this takes a value already on the scaled range.
        super.setProgress(progress);
    }

    public void setProgressWithoutAnimation(int progress) {
        super.setProgress(progress * INTERPOLATION_FACTOR);
    }

    public void animateProgress(int progress) {

        // Animates from the current scaled progress to the target. For example, from 11000 to 12 *
        // 1000 = 12000.
        ProgressBarAnimation anim = new ProgressBarAnimation(this, getProgress(), progress * INTERPOLATION_FACTOR);

        // Since we already have an animation on this, there's no point to use
        // the second default parameter "animate" of ProgressBar#setProgress(int, boolean)
        setProgressWithoutAnimation(progress);
        anim.setDuration(DURATION_MILLIS);
        startAnimation(anim);
        // Progress already holds the final value, so this check sees the target. When it reaches
        // max, progress resets to 0 and the bar hides. With max 0, any progress hides it.
        hideDownloadProgressBarIfFinished();
    }

    private void hideDownloadProgressBarIfFinished() {
        if (getProgress() >= getMax()) {
            setProgress(0);
            setVisibility(View.GONE);
        }
    }

    public void hide() {
        clearAnimation();
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}
