/*
 * Base for payment screens: a helper that expands a CollapseView 100 ms after posting, and a
 * refresh hook that PurchaseFragment invokes on each PaymentFragment it finds.
 */
package com.zaltafen.pmx_client.fragments.payment;

import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.views.CollapseView;

public abstract class PaymentFragment extends BaseFragment {

	protected void startDelayedExpandAnimation(final CollapseView collapseView) {
		collapseView.postDelayed(new Runnable() {
			@Override
			public void run() {
				collapseView.animateExpanding();
			}
		}, 100);
	}

	protected abstract void refreshCollapseViews();
}
