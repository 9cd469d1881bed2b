/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled. While disabled, it neither
 * intercepts nor handles touches, leaving them to its children.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PmxViewPager extends ViewPager {
	private boolean mIsPagingEnabled = true;

	public PmxViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while disabled means the pager consumes no drag.
		return (this.mIsPagingEnabled ? super.onTouchEvent(event) : false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.mIsPagingEnabled) {
			try {
				return super.onInterceptTouchEvent(event);
			} catch (IllegalArgumentException ex) {
				// the event is not intercepted if the pager fails to handle it
				return false;
			}
		}

		return false;
	}

	public void setPagingEnabled(boolean isEnabled) {
		this.mIsPagingEnabled = isEnabled;
	}
}
