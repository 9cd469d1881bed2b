/*
 * Stand-in for the SlidingMenu library, which cannot be had here. Written from the app's calls
 * only.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity whose window holds a SlidingMenu: setContentView fills its content and
 * setBehindContentView its menu, in either order. The menu goes into the window with the content.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Attaches without checking the menu was set, unlike the SlidingMenu library, which throws
        // IllegalStateException here unless both views were set.
        attachSlidingMenu();
    }

    @Override
    public void setContentView(int layoutResId) {
        slidingMenu.setContent(layoutResId);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        slidingMenu.setContent(view, params);
        attachSlidingMenu();
    }

    /**
     * Deferred until the content is set, so window features can still be requested in onCreate.
     */
    private void attachSlidingMenu() {
        if (slidingMenu.getParent() == null) {
            super.setContentView(slidingMenu);
        }
    }

    public void setBehindContentView(int layoutResId) {
        slidingMenu.setMenu(layoutResId);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * Back closes an open menu first.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(true);
        } else {
            super.onBackPressed();
        }
    }
}
