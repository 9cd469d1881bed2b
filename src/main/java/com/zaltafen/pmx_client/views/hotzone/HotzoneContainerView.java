/*
 * Draws and hit-tests the tappable hotzones of two facing pages, kept in a left list and a right
 * list. The hotzones are loaded from the database off the UI thread. They then get the page scale,
 * and the right page's hotzones also get an x offset. setHotzoneMatrix maps them onto the screen
 * from the current image matrix. The view is visible only while its show animation runs: onDraw
 * paints every hotzone or a single search result. Taps are posted on the event bus as a hit or a
 * miss event.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;

import java.util.ArrayList;
import java.util.List;

public class HotzoneContainerView extends View implements Animation.AnimationListener {

    /**
     * Sentinel for mSearchResultWidgetId that makes drawHotzones paint every hotzone's normal
     * outline instead of one search match.
     */
    public static final long ALL_HOTZONES_ID = -1L;
    private List<HotzoneView> mLeftHotzoneViews = new ArrayList<>();
    private List<HotzoneView> mRightHotzoneViews = new ArrayList<>();
    /**
     * Ratio of the displayed page width to the page's original width, for example 500 / 1000 =
     * 0.5.
     */
    private float mOriginalScale;
    /**
     * Original page width, used as the x offset that places right-page hotzones after the left
     * page.
     */
    private float mOriginalWidth;
    private final AnimationSet mAnimation;
    /**
     * Holds 0 until one of the animate methods sets it, so before that drawHotzones only paints a
     * hotzone whose widget id equals 0.
     */
    private long mSearchResultWidgetId;

    public HotzoneContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnimation = (AnimationSet)AnimationUtils.loadAnimation(context, R.anim.widget_controls_show);
        mAnimation.setAnimationListener(this);
    }

    public void initHotzonesAsync(final long primePageId, final long secondPageId) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
            private List<HotzoneView> mLeftViews;
            private List<HotzoneView> mRightViews;

            @Override
            protected Void doInBackground(Void... voids) {
                // Both lists are loaded on a background thread and replace the shown ones together
                // in onPostExecute, so the draw, matrix and click loops walk the old lists till then.
                mLeftViews = DatabaseHelper.getHotzoneViewsOfPage(primePageId);
                mRightViews = DatabaseHelper.getHotzoneViewsOfPage(secondPageId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // New HotzoneView objects start with scale 0 and no right offset, so the stored
                // scale is pushed to them at once; their screen rects stay empty until
                // setHotzoneMatrix runs again.
                mLeftHotzoneViews = mLeftViews;
                mRightHotzoneViews = mRightViews;
                setOriginalImageScale();
            }
        });
    }

    /**
     * Only VideoHotzoneView entries can match, and the left page is searched before the right. If
     * no video hotzone has the id, the method throws rather than returning null.
     */
    public HotzoneView getHotzoneView(long widgetId) throws HotzoneViewNotFoundException{
        for (HotzoneView view : mLeftHotzoneViews) {
            if (view.mWidgetId == widgetId && view instanceof VideoHotzoneView) {
                return view;
            }
        }

        for (HotzoneView view : mRightHotzoneViews) {
            if (view.mWidgetId == widgetId && view instanceof VideoHotzoneView) {
                return view;
            }
        }
        throw new HotzoneViewNotFoundException(widgetId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawHotzones(canvas);
    }

    private void drawHotzones(Canvas canvas){
        drawHotzones(canvas, mLeftHotzoneViews);
        drawHotzones(canvas, mRightHotzoneViews);
    }

    /**
     * A hotzone whose id matches the search id gets the search style. With ALL_HOTZONES_ID every
     * hotzone gets the normal style. Any other hotzone is skipped, and subclasses may still draw
     * nothing in either style.
     */
    private void drawHotzones(Canvas canvas, List<HotzoneView> hotzoneViews){
        for (HotzoneView view : hotzoneViews) {
            if (mSearchResultWidgetId == view.mWidgetId) {
                view.drawSearchHotzone(canvas);
            } else if (mSearchResultWidgetId == ALL_HOTZONES_ID){
                view.drawHotzone(canvas);
            }
        }
    }

    public void setHotzoneMatrix(Matrix matrix) {
        for (HotzoneView view : mLeftHotzoneViews) {
            view.setHotzonetMatrix(matrix);
        }
        for (HotzoneView view : mRightHotzoneViews) {
            view.setHotzonetMatrix(matrix);
        }
    }

    /**
     * Only the first hotzone hit is reported, with left before right, and touch coordinates are
     * truncated to int. Video hotzones never report a hit. Empty lists or a tap outside every rect
     * post the miss event.
     */
    public void checkHotzoneOnClick(MotionEvent event) {
        for (HotzoneView view : mLeftHotzoneViews) {
            if (view.isClicked((int)event.getX(), (int)event.getY())) {
                EventBusProvider.getInstance().post(new HotzoneClickEvent(view));
                return;
            }
        }
        for (HotzoneView view : mRightHotzoneViews) {
            if (view.isClicked((int) event.getX(), (int) event.getY())) {
                EventBusProvider.getInstance().post(new HotzoneClickEvent(view));
                return;
            }
        }
        EventBusProvider.getInstance().post(new HotzoneClickMissedEvent());
    }

    /**
     * Example: width 500 and originalWidth 1000 give scale 0.5, and right-page hotzones are
     * shifted by 1000 original units before scaling. An originalWidth of 0 would make the scale
     * infinite or NaN.
     */
    public void setOriginalImageScale(float width, float originalWidth) {
        mOriginalScale = width / originalWidth;
        mOriginalWidth = originalWidth;
        setOriginalImageScale();
    }

    public void setOriginalImageScale() {
        for (HotzoneView view : mLeftHotzoneViews) {
            view.setHotzoneScale(mOriginalScale);
        }

        // Only right-page hotzones get the offset; left-page ones keep 0, so both pages share one
        // coordinate space.
        for (HotzoneView view : mRightHotzoneViews) {
            view.setHotzoneScale(mOriginalScale);
            view.setRightOffset(mOriginalWidth);
        }
    }

    public void animateAllHotzones() {
        mSearchResultWidgetId = ALL_HOTZONES_ID;
        startAnimation();
    }

    /**
     * The animation is attached and then started; its listener below ties visibility to it.
     */
    private void startAnimation() {
        setAnimation(mAnimation);
        startAnimation(mAnimation);
    }

    public void animateHotzoneOfWidget(long widgetId) {
        mSearchResultWidgetId = widgetId;
        startAnimation();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The view is shown only for the length of the show animation.
        setVisibility(VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Once the animation ends the view is GONE again, so the highlighting is a brief flash.
        setVisibility(GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
