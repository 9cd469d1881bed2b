/*
 * Positions and animates a button over a page shown in an ImageZoomView. calcPosition finds a spot
 * at the top-right corner of the page as fitted inside the viewer, and setNormalPagePosition or
 * setLastPagePosition applies it. Until a position is computed, showIfAllowed and
 * animateInIfAllowed do nothing. Slide animations set visibility when they end, and the show and
 * slide-in paths check the bookmarks_enabled branding flag.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener.ZoomMode;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

public class PmxBookmarkButton extends IconView {
	private Animation mAnimSlideInTop;
	private Animation mAnimSlideOutTop;
	private float mPageImageWidth;
	private int mX;
	private int mY;

	public PmxBookmarkButton(Context context) {
		super(context);
		initAnimations();
	}

	public PmxBookmarkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimations();
	}
	
	private void initAnimations() {
		final Context context = getContext();
		this.mAnimSlideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top);
		this.mAnimSlideOutTop = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top);
		
		setAnimationListeners();
	}
	
	private void setAnimationListeners() {
		final Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Visibility changes only once an animation ends, so a slide-out leaves the view
				// invisible and a slide-in leaves it visible.
				if (animation == mAnimSlideInTop)
					PmxBookmarkButton.this.setVisibility(VISIBLE);
				else if (animation == mAnimSlideOutTop)
					PmxBookmarkButton.this.setVisibility(INVISIBLE);
			}
		};
		
		this.mAnimSlideInTop.setAnimationListener(listener);
		this.mAnimSlideOutTop.setAnimationListener(listener);
	}

	public void animateIfAllowed(ZoomMode zoomMode) {
		if (Branding.getBoolean("bookmarks_enabled")) {
			// Zoomed out slides the button in and zoomed in slides it out. Clearing first cancels
			// any slide still running.
			clearAnimation();
			startAnimation(zoomMode == ZoomMode.ZOOMED_OUT
					? mAnimSlideInTop : mAnimSlideOutTop);
		}
	}

	public void calcPosition(ImageZoomView imageViewer) {
		// Uses the same fit scale as the viewer, the smaller of the width and height ratios. For
		// example, a 1080x1920 viewer with a 1000x2000 image gives min(1.08, 0.96) = 0.96 and a
		// 960x1920 page. So y is 0 minus the margin, and x = 1080 - 60 - button width, aligning
		// with the page's right edge.
		final Rect imageBounds = imageViewer.getDrawable().getBounds();
		// Only the vertical margin is applied: 5 px scaled by display density and truncated,
		// placing the button that far above the page top.
		final float xMarginPX = 5,
				viewerHeight = imageViewer.getHeight(),
				viewerWidth = imageViewer.getWidth(),
				yMarginPX = (int) (xMarginPX * PMXApplication.getDisplayMetrics().density),
				scaledBitmapHeight,
				scaledBitmapWidth;
		float bitmapScale = viewerWidth / imageBounds.right,
				bitmapScaledAreaHeight;
		float bitmapScaledAreaUnoccupied;

		if (bitmapScale > viewerHeight / imageBounds.bottom) {
			bitmapScale = viewerHeight / imageBounds.bottom;
		}
			// determining the height and width of the real imageViewer inside
			// the frame
		scaledBitmapHeight = imageBounds.bottom * bitmapScale;
		scaledBitmapWidth = imageBounds.right * bitmapScale;
		// determining area not occupied by the actual image viewer
		bitmapScaledAreaUnoccupied = (viewerHeight - scaledBitmapHeight) / 2.0f;
		// determining position for top (y)
		mY = (int) (bitmapScaledAreaUnoccupied - yMarginPX);
		// determining area not occupied by the actual imageviewer
		bitmapScaledAreaHeight = (viewerWidth - scaledBitmapWidth) / 2.0f;
		// determining the position for left(x)
		mPageImageWidth = scaledBitmapWidth;
		mX = (int) (viewerWidth - bitmapScaledAreaHeight - getWidth());
	}

	public void setLastPagePosition() {
		// Shifts the button left from the normal spot by half the fitted page width.
		UiUtils.setPosition(this, mX - (int) (mPageImageWidth / 2.0f), mY);
	}
	
	public void setNormalPagePosition() {
		UiUtils.setPosition(this, mX, mY);
	}
	
	public void animateInIfAllowed() {
		if (Branding.getBoolean("bookmarks_enabled") && isPositionSet()) {
			clearAnimation();
			startAnimation(mAnimSlideInTop);
		}
	}

	public boolean isPositionSet() {
		// Zero means not yet calculated, so a computed coordinate of exactly 0 also reads as
		// unset.
		return mX != 0 && mY != 0;
	}

	public void animateOut() {
		clearAnimation();
		startAnimation(mAnimSlideOutTop);
	}

	public void showIfAllowed() {
		if (Branding.getBoolean("bookmarks_enabled") && isPositionSet()) {
			setVisibility(VISIBLE);
		}
	}

	public void hide() { 
		setVisibility(INVISIBLE);
	}
}
