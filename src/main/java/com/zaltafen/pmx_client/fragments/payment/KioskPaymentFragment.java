/*
 * Kiosk payment screen with two collapsible sections: a purchase section hosting a kiosk
 * PurchaseFragment, expanded shortly after the view is built, and a user subscriptions section
 * whose visibility comes from the user_subscriptions_enabled branding flag. Both nested fragments
 * are attached through the activity's support fragment manager.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.views.CollapseView;

public class KioskPaymentFragment extends PaymentFragment {

	public static final String LOG_TAG = KioskPaymentFragment.class.getSimpleName();

	private CollapseView mPurchaseCollapseView;

	public KioskPaymentFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.kiosk_payment_fragment_layout, container, false);
		initViews(rootView);

		return rootView;
	}

	private void initViews(View rootView) {
		FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();

		mPurchaseCollapseView = (CollapseView) rootView.findViewById(R.id.collapse_view_purchase_subscriptions);
		mPurchaseCollapseView.setFragment(PurchaseFragment.createForKiosk(), supportFragmentManager);
		startDelayedExpandAnimation(mPurchaseCollapseView);

		addUserSubscriptionCollapseView(rootView, supportFragmentManager);
	}

	private void addUserSubscriptionCollapseView(View rootView, FragmentManager supportFragmentManager) {
		CollapseView userSubscriptionsCollapseView = (CollapseView) rootView
				.findViewById(R.id.collapse_view_user_subscriptions);
		userSubscriptionsCollapseView.setFragment(new UserSubscriptionsFragment(), supportFragmentManager);
		userSubscriptionsCollapseView.setVisibility(Branding.getVisibilityForBoolean("user_subscriptions_enabled"));
	}

	@Override
	protected void refreshCollapseViews() {
		// Called from PurchaseFragment once its subscription buttons are added; runs the purchase
		// section's expand animation again with the new content in place.
		mPurchaseCollapseView.animateExpanding();
	}

}
