/*
 * Stand-in for the SlidingMenu library, which cannot be had here. Written from the app's calls
 * only: the menus lie over the content and show or hide at once; there is no swipe, fade or shadow.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The content with a menu and a secondary menu over it. The menu sits on the left, or on the
 * right in RIGHT mode; the secondary menu sits on the right. A touch beside an open menu closes it.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout content;
    private final FrameLayout menu;
    private final FrameLayout secondaryMenu;
    private FrameLayout showing;
    private int mode = LEFT;
    private int behindOffset;
    private OnOpenedListener onOpenedListener;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        content = addFrame(VISIBLE);
        menu = addFrame(INVISIBLE);
        secondaryMenu = addFrame(INVISIBLE);
        placeMenus();
    }

    private FrameLayout addFrame(int visibility) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setVisibility(visibility);
        addView(frame);
        return frame;
    }

    public void setContent(int layoutResId) {
        setContent(inflate(layoutResId, content), null);
    }

    public void setContent(View view, ViewGroup.LayoutParams params) {
        content.removeAllViews();
        if (params == null) {
            content.addView(view);
        } else {
            content.addView(view, params);
        }
    }

    public void setMenu(int layoutResId) {
        View view = inflate(layoutResId, menu);
        menu.removeAllViews();
        menu.addView(view);
    }

    public void setSecondaryMenu(int layoutResId) {
        View view = inflate(layoutResId, secondaryMenu);
        secondaryMenu.removeAllViews();
        secondaryMenu.addView(view);
    }

    /**
     * Inflates with the activity's inflater, so the layout's fragments join its fragment manager.
     */
    private View inflate(int layoutResId, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
    }

    public void setMode(int mode) {
        // Any value is taken here; the library throws IllegalStateException unless it is LEFT,
        // RIGHT or LEFT_RIGHT.
        this.mode = mode;
        placeMenus();
    }

    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
        placeMenus();
    }

    public void setBehindOffsetRes(int dimenResId) {
        setBehindOffset(getResources().getDimensionPixelSize(dimenResId));
    }

    private void placeMenus() {
        placeMenu(menu, mode == RIGHT);
        placeMenu(secondaryMenu, true);
    }

    /**
     * A menu is as wide as the screen less the behind offset, which leaves the content showing.
     */
    private void placeMenu(View view, boolean right) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                right ? Gravity.RIGHT : Gravity.LEFT);
        if (right) {
            params.leftMargin = behindOffset;
        } else {
            params.rightMargin = behindOffset;
        }
        view.setLayoutParams(params);
    }

    public void setFadeDegree(float fadeDegree) {
        // no fade
    }

    public void setTouchModeAbove(int touchMode) {
        // no swipe opens a menu in either mode
    }

    public void setShadowDrawable(int drawableResId) {
        // no shadow
    }

    public void setSecondaryShadowDrawable(int drawableResId) {
        // no shadow
    }

    public void setShadowWidth(int shadowWidth) {
        // no shadow
    }

    public void addIgnoredView(View view) {
        // no swipe to ignore
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public void showMenu(boolean animate) {
        show(menu);
    }

    public void showSecondaryMenu(boolean animate) {
        show(mode == LEFT ? menu : secondaryMenu);
    }

    public void showContent(boolean animate) {
        if (showing != null) {
            showing.setVisibility(INVISIBLE);
            showing = null;
            if (onClosedListener != null) {
                onClosedListener.onClosed();
            }
        }
    }

    private void show(FrameLayout frame) {
        if (showing == frame) {
            return;
        }
        if (showing != null) {
            showing.setVisibility(INVISIBLE);
        }
        frame.setVisibility(VISIBLE);
        showing = frame;
        if (onOpenedListener != null) {
            onOpenedListener.onOpened();
        }
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public boolean isMenuShowing() {
        return showing != null;
    }

    /**
     * True while a menu shows on the right.
     */
    public boolean isSecondaryMenuShowing() {
        return showing == secondaryMenu || (showing == menu && mode == RIGHT);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (showing != null && event.getAction() == MotionEvent.ACTION_DOWN
                && (event.getX() < showing.getLeft() || event.getX() >= showing.getRight())) {
            showContent(true);
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}
