/*
 * A round icon button for one widget control, paired with a separate sonar icon view that plays a
 * pulse animation on demand. The constructor order matters: initIcon calls the overridden
 * setLayoutParams, which touches mSonarBackground, so initSonar must run first. Both views start
 * invisible. The sonar view is created here but not attached to any parent; getSonar exposes it
 * for placement. Layout params and scale are mirrored onto the sonar view so the two stay the same
 * size.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.views.IconView;

public class WidgetIcon extends IconView{

    public static final String SHOW_ICONS_NONE = "none";
    public static final String SHOW_ICONS_ALL = "all";
    /**
     * A 50 dp square converted to pixels once, when the class loads; at density 2 it gives 100 px.
     */
    public static final int ICON_LAYOUT_SIZE = (int) (50 * (PMXApplication.getDisplayMetrics()).density);
    public static final float SONAR_SIZE = 40;
    public static final float ICON_SIZE = 30;

    public boolean mIsSecondPage;

    private WidgetControl mWidgetControl;
    private IconView mSonarBackground;
    private Paint mPaint;
    private Animation mAnimation;
    /**
     * The scale currently applied to both the icon and its sonar view.
     */
    private float mScale = 1;

    public WidgetIcon(final Context context, WidgetControl widgetControl) {
        super(context, null);
        setGravity(Gravity.CENTER);
        setVisibility(INVISIBLE);
        mWidgetControl = widgetControl;
        initPaint();
        initSonar(context);
        initIcon();
        initAnimation();
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(1 * (PMXApplication.getDisplayMetrics()).density);
        mPaint.setColor(getResources().getColor(R.color.reader_widget_button_background));
    }

    private void initSonar(Context context) {
        mSonarBackground = new IconView(context);
        mSonarBackground.setGravity(Gravity.CENTER);
        mSonarBackground.setTextSize(SONAR_SIZE);
        mSonarBackground.setTextColor(getResources().getColor(R.color.reader_widget_button_sonar));
        mSonarBackground.setIcon(R.string.icon_widget_sonar);
        mSonarBackground.setVisibility(INVISIBLE);
    }

    private void initIcon() {
        setLayoutParams(new RelativeLayout.LayoutParams(ICON_LAYOUT_SIZE, ICON_LAYOUT_SIZE));
        setBackgroundWithType(mWidgetControl.getWidgetIconId());
        setTextSize(ICON_SIZE);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.reader_widget_button_icon));
    }

    private void initAnimation() {
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.widgets_animation);
    }

    public WidgetControl getWidgetControl(){
        return mWidgetControl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        // A filled circle centred in the view with a radius of half the width; a 100 px wide view
        // gives centre (50, 50) and radius 50, using integer division. It is drawn before super so
        // the glyph sits on top.
        canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2, mPaint);
        super.onDraw(canvas);
    }

    public IconView getSonar() {
        return mSonarBackground;
    }

    /**
     * Only the sonar view animates, and the same Animation instance is restarted on each call.
     */
    public void animateWidgetControl(){
        mSonarBackground.startAnimation(mAnimation);
    }

    /**
     * The background is set by setting the icon glyph from the given resource id.
     */
    public void setBackgroundWithType(int id) {
        setIcon(id);
    }

    /**
     * The sonar view receives the same LayoutParams object, so it is sized like the icon, for
     * example the ICON_LAYOUT_SIZE square set in initIcon.
     */
    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams){
        super.setLayoutParams(layoutParams);
        mSonarBackground.setLayoutParams(layoutParams);
    }

    /**
     * These return the control's stored, unscaled position and size, not on-screen pixels.
     */
    public int getControlX() {
        return mWidgetControl.mX;
    }

    public int getControlY() {
        return mWidgetControl.mY;
    }

    public int getControlWidth (){
        return mWidgetControl.mWidth;
    }

    public int getControlHeight () {
        return mWidgetControl.mHeight;
    }

    public void setSonarVisibility(int visibility) {
        mSonarBackground.setVisibility(visibility);
    }

    /**
     * Scale is applied on both axes to the icon and its sonar view so they stay matched.
     */
    public void setScale(float scale) {
        mScale = scale;
        setScaleY(mScale);
        setScaleX(mScale);
        mSonarBackground.setScaleX(mScale);
        mSonarBackground.setScaleY(mScale);
    }
}
