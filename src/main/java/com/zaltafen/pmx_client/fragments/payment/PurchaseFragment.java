/*
 * Shows purchase options: an optional single-edition button with a price text and a list of
 * subscription buttons. Factory arguments are read in onCreate; onCreateView shows a progress
 * circle and, unless subscriptions are turned off, starts a background task that loads
 * subscription types from the database into mSubscriptionTypes and asks the billing helper which
 * product IDs are valid. When that task finishes, the listener filters mSubscriptionTypes down to
 * the valid IDs, inflates one button per remaining type, aligns the edition button, picks the
 * description text and asks every PaymentFragment in the fragment manager to refresh its collapse
 * views, so all these steps work on the list the task stored.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManagerHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.views.ProgressCircleView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

public class PurchaseFragment extends BaseFragment {

	private static final String LOG_TAG = PurchaseFragment.class.getSimpleName();

	private static final String BUNDLE_KEY_CATEGORY_ID_OF_COVER = "category_id_of_cover";
	private static final String BUNDLE_KEY_EDITION_PRICE_TEXT = "edition_price_text";
	private static final String BUNDLE_KEY_FLURRY_FROM_WHERE = "flurry_from_where";
	private static final String BUNDLE_KEY_SHOULD_SHOW_SUBSCRIPTIONS = "should_show_subscriptions";

	/**
	 * Read once when the instance is created, not on each view creation.
	 */
	private boolean mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();
	/**
	 * -1 means no cover category was passed; with no arguments at all it stays 0, which
	 * isSubscriptionOfSelectedCategory treats as matching every subscription.
	 */
	private long mCategoryIdOfCover;
	/**
	 * Null hides the edition button and selects the kiosk description text.
	 */
	private String mEditionPriceText;
	private String mFlurryFromWhere;
	private boolean mShouldShowSubscriptionButtons = true;

	private LayoutInflater mInflater;

	private ProgressCircleView mProgressCircle;
	private List<SubscriptionType> mSubscriptionTypes = new ArrayList<>();

	// ***************
	// * CREATE FOR
	// ***************

	public static PurchaseFragment createForKiosk() {
		PurchaseFragment fragment = new PurchaseFragment();
		Bundle arguments = new Bundle();
		arguments.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, "kiosk");
		fragment.setArguments(arguments);
		return fragment;
	}

	public static PurchaseFragment createForReader() {
		PurchaseFragment fragment = new PurchaseFragment();
		Bundle arguments = new Bundle();
		arguments.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, "reader");
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Builds on the Bundle from createForReader, so the origin stays reader and the cover category
	 * replaces the stored preference in the category check.
	 */
	public static PurchaseFragment createForReaderWithPurchaseEditionButton(long categoryIdOfCover, String editionPriceText) {
		PurchaseFragment fragment = createForReader();
		Bundle arguments = fragment.getArguments();
		arguments.putLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, categoryIdOfCover);
		arguments.putString(BUNDLE_KEY_EDITION_PRICE_TEXT, editionPriceText);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Subscriptions are turned off, so only the edition button appears and the progress circle is
	 * dismissed at once; the cover category stays -1.
	 */
	public static PurchaseFragment createForReaderWithOnlyPurchaseEditionButton(String editionPriceText) {
		PurchaseFragment fragment = createForReader();
		Bundle arguments = fragment.getArguments();
		arguments.putString(BUNDLE_KEY_EDITION_PRICE_TEXT, editionPriceText);
		arguments.putBoolean(BUNDLE_KEY_SHOULD_SHOW_SUBSCRIPTIONS, false);
		fragment.setArguments(arguments);
		return fragment;
	}

	// ***************
	// * LIFE CYCLE
	// ***************

	public PurchaseFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initArguments();
	}

	private void initArguments() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Defaults mirror the field meanings: unknown origin, no cover category, no edition
			// button, subscriptions shown.
			mFlurryFromWhere = arguments.getString(BUNDLE_KEY_FLURRY_FROM_WHERE, "unknown");
			mCategoryIdOfCover = arguments.getLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, -1);
			mEditionPriceText = arguments.getString(BUNDLE_KEY_EDITION_PRICE_TEXT);
			mShouldShowSubscriptionButtons = arguments.getBoolean(BUNDLE_KEY_SHOULD_SHOW_SUBSCRIPTIONS, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View rootView = inflater.inflate(R.layout.purchase_fragment_layout, container, false);
		initViews(rootView);

		return rootView;
	}

	// ***************
	// * INIT VIEWS
	// ***************

	private void initViews(View rootView) {
		initProgressCircle(rootView);
		initPurchaseEditionButton(rootView);
		initSubscriptionButtonsIfNeeded(rootView);
	}

	private void initProgressCircle(View rootView) {
		mProgressCircle = (ProgressCircleView) rootView.findViewById(R.id.purchase_fragment_progress_circle);
	}

	private void initPurchaseEditionButton(View rootView) {
		if (mEditionPriceText == null) {
			return;
		}

		// The button is only made visible here; without a price text it keeps the visibility from
		// the layout.
		Button purchaseEditionButton = (Button) rootView.findViewById(R.id.purchase_fragment_purchase_button);
		purchaseEditionButton.setText(getString(R.string.purchase_edition, mEditionPriceText));
		purchaseEditionButton.setVisibility(View.VISIBLE);
	}

	private void initSubscriptionButtonsIfNeeded(final View rootView) {
		// Shown before the branch; the else branch dismisses it at once, otherwise the finished
		// task's listener does.
		mProgressCircle.show();
		if (mShouldShowSubscriptionButtons) {
			initSubscriptionButtons(rootView);
		} else {
			mProgressCircle.dismiss();
		}
	}

	private void initSubscriptionButtons(View rootView) {
		AutomatikInvokerTaskListener<List<String>> getValidSubscriptionIdsListener = createGetValidSubscriptionIdsListener(rootView);
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<String>>(getValidSubscriptionIdsListener) {
			@Override
			protected List<String> doInBackground(Void... params) {
				// Replaces the initial empty list, so the listener later filters and reads the
				// loaded types.
				mSubscriptionTypes = DatabaseHelper.getSubscriptionTypes();
				return InAppBillingHelper.getInstance().getValidSubscriptionIds(mSubscriptionTypes);
			}
		});
	}

	private AutomatikInvokerTaskListener<List<String>> createGetValidSubscriptionIdsListener(final View rootView) {
		return new AutomatikInvokerTaskListener<List<String>>() {
			@Override
			public void onTaskFinished(List<String> validProductIds) {
				// Filtering must come first, because the buttons, the alignment and the
				// description all depend on the filtered list's contents or emptiness.
				mProgressCircle.dismiss();
				removeInvalidSubscriptionTypes(validProductIds);
				addButtonsForPurchasableSubscriptions(rootView);
				alignEditionButtonWidthIfNeeded(rootView);
				initDescriptionText(rootView);
				refreshCollapseView();
			}
		};
	}

	private void initDescriptionText(View rootView) {
		TextView textView = (TextView) rootView.findViewById(R.id.purchase_fragment_subscription_description);
		textView.setVisibility(View.VISIBLE);

		int textResourceId;
		// Example: if every loaded type was filtered out, the no purchasable subscriptions text
		// appears even in the reader; otherwise the presence of an edition price chooses the
		// reader text over the kiosk text.
		if(mSubscriptionTypes.isEmpty()) {
			textResourceId = R.string.no_purchasable_subscriptions;
		} else if (mEditionPriceText == null) {
			textResourceId = R.string.kiosk_subscriptions_description;
		} else {
			textResourceId = R.string.reader_subscriptions_description;
		}
		textView.setText(textResourceId);
	}

	private void refreshCollapseView() {
		FragmentManager fragmentManager = getFragmentManager();
		// getFragmentManager returns null once the fragment is no longer associated with one, so
		// the refresh is skipped then.
		if (fragmentManager != null) {
            List<Fragment> fragments = FragmentManagerHelper.getFragments(fragmentManager);
            for (Fragment fragment : fragments) {
                // Every PaymentFragment found is refreshed, not only one hosting this fragment.
                if (fragment instanceof PaymentFragment) {
					PaymentFragment paymentFragment = (PaymentFragment) fragment;
                    paymentFragment.refreshCollapseViews();
                }
            }
		}
	}

	private void alignEditionButtonWidthIfNeeded(final View rootView) {
		Button purchaseEditionButton = (Button) rootView.findViewById(R.id.purchase_fragment_purchase_button);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) purchaseEditionButton.getLayoutParams();
		// Only with at least one subscription does the edition button take the container's left
		// and right edges and so its width; without RelativeLayout params the layout is left as
		// is.
		if(!mSubscriptionTypes.isEmpty() && layoutParams !=null) {
			layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.purchase_fragment_subscription_container);
			layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.purchase_fragment_subscription_container);
		}
	}

	private void removeInvalidSubscriptionTypes(List<String> validProductIds) {
		// Removals are collected first and applied after the loop, because removing from
		// mSubscriptionTypes while iterating over it would throw ConcurrentModificationException.
		List<SubscriptionType> subscriptionTypesToRemove = new ArrayList<>();
		for (SubscriptionType subscriptionType : mSubscriptionTypes) {
			boolean remove = true;
			for (String validProductId : validProductIds) {
				// The store decides which ID is compared: Amazon product IDs on the Amazon store
				// build, Google IDs otherwise. Example: types with Google IDs g1 and g2 against
				// valid IDs [g2] leave only the g2 type; an empty valid list removes every type.
				String subscriptionProductId = Branding.isAmazonAppStore() ? subscriptionType.mAmazonProductId : subscriptionType.mGoogleProductId;
				if (validProductId.equals(subscriptionProductId)) {
					remove = false;
				}
			}
			if (remove) {
				subscriptionTypesToRemove.add(subscriptionType);
			}
		}
		mSubscriptionTypes.removeAll(subscriptionTypesToRemove);
	}

	// ***************
	// * BUTTONS
	// ***************

	private void addButtonsForPurchasableSubscriptions(View rootView) {
		LinearLayout subscriptionContainer = (LinearLayout) rootView.findViewById(R.id.purchase_fragment_subscription_container);
		for (SubscriptionType subscriptionType : mSubscriptionTypes) {
			// Inflated without a parent, so layout parameters from the XML are not applied;
			// setSubscriptionButtonLayoutParams supplies them.
			Button button = (Button) mInflater.inflate(R.layout.subscription_button, null);
			setSubscriptionButtonLayoutParams(button);
			setSubscriptionButtonOnClickListener(button, subscriptionType);
			button.setText(getSubscriptionPurchaseButtonText(subscriptionType));
			handleSubscriptionButtonBackground(button, subscriptionType);
			subscriptionContainer.addView(button);
		}
	}

	private void setSubscriptionButtonLayoutParams(Button button) {
		// 3 dp converted to pixels and truncated: density 2.0 gives 6 px, density 1.5 gives 4 px
		// because 4.5 is cut down.
		int marginInPx = (int) (3 * PMXApplication.getDisplayMetrics().density);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(marginInPx, marginInPx, marginInPx, marginInPx);
		button.setLayoutParams(buttonLayoutParams);
	}

	private void setSubscriptionButtonOnClickListener(Button button, final SubscriptionType subscriptionType) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The purchase call receives the hosting activity; the analytics event is logged
				// with this fragment's origin right after the call returns.
				InAppBillingHelper.getInstance().purchaseSubscriptionIfNetwork(subscriptionType, getActivity());
				FlurryHelper.logPurchaseSubscriptionEvent(subscriptionType, mFlurryFromWhere);
			}
		});
	}

	private String getSubscriptionPurchaseButtonText(SubscriptionType subscriptionType) {
		final StringBuilder sb = new StringBuilder(1024);
		// Produces title, duration and price joined by " | ", e.g. a monthly type titled Plus
		// yields Plus, the monthly string and the formatted price in that order.
		sb.append(subscriptionType.mTitle).append(" | ");
		sb.append(getDurationText(subscriptionType)).append(" | ");
		sb.append(tryGetFormattedPrice(subscriptionType));
		return sb.toString();
	}

	private String getDurationText(SubscriptionType subscriptionType) {
		String ret;
		// Only the unit months counts as monthly; every other unit is labelled yearly.
		boolean isMonthString = Utils.equals(subscriptionType.mDurationUnit, "months");
		if (isMonthString) {
			// getString needs an attached fragment, so a detached one falls back to n.a.
			ret = isAdded() ? getString(R.string.monthly) : "n.a.";
		} else {
			ret = isAdded() ? getString(R.string.yearly) : "n.a.";
		}
		return ret;
	}

	private String tryGetFormattedPrice(SubscriptionType subscriptionType) {
		String ret;
		try {
			ret = Utils.formatPrice(subscriptionType.mPrice, subscriptionType.mCurrency);
		} catch (InvalidObjectException e) {
			Log.e(LOG_TAG, ":: tryGetFormattedPrice ::" + e.getMessage());
			ret = "n.a.";
		}

		return ret;
	}

	private void handleSubscriptionButtonBackground(Button button, SubscriptionType subscriptionType) {
		// Only in categorized mode do buttons whose subscription does not fit the selected
		// category get the rounded selector background; matching ones keep the layout's default.
		if (mShouldUseCategorizedSubscriptions) {
			if (!isSubscriptionOfSelectedCategory(subscriptionType)) {
				button.setBackgroundResource(R.drawable.button_rounded_selector);
			}
		}
	}

	private boolean isSubscriptionOfSelectedCategory(SubscriptionType subscriptionType) {
		// The cover's category wins over the stored preference whenever one was passed.
		long selectedCategoryId = mCategoryIdOfCover == -1 ? PreferencesHelper.getSelectedCategoryId() : mCategoryIdOfCover;
		List<Long> categoryIdsOfSubscription = subscriptionType.getCategoryIds();
		// A subscription fits when no category is selected (0), when it lists no categories, or
		// when its list contains the selected ID. Example: selected 5 matches [3, 5] and [], but
		// not [3].
		return selectedCategoryId == 0 || categoryIdsOfSubscription.isEmpty() || categoryIdsOfSubscription.contains(selectedCategoryId);
	}
}
