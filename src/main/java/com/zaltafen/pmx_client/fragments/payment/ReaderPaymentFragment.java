/*
 * Builds the reader's payment screen from three collapsible sections: a purchase section whose
 * content fragment depends on the arguments bundle, a voucher section, and a login section that is
 * added only when no user is logged in. onCreateView inflates the layout, sets up the sections in
 * order and then hides the keyboard. While the fragment is resumed it listens on the Otto event
 * bus. A successful user request hides the login section and expands the purchase section.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.VoucherFragment;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.views.CollapseView;
import com.squareup.otto.Subscribe;

public class ReaderPaymentFragment extends PaymentFragment {

    public static final String LOG_TAG = ReaderPaymentFragment.class.getSimpleName();

    /**
     * Argument keys read by initPageTitle and createPurchaseFragmentWithBundle; a missing key
     * yields the Bundle default, e.g. false for the subscription flag and 0 for the cover id.
     */
    public static final String BUNDLE_KEY_PAGE_TITLE_ID = "page_title_id";
    public static final String BUNDLE_KEY_PRICE_TEXT = "price_text";
    public static final String BUNDLE_KEY_SHOULD_SHOW_SUBSCRIPTION_BUTTONS = "should_show_subscription_buttons";
    public static final String BUNDLE_KEY_CATEGORY_ID_OF_COVER = "category_id_of_cover";

    private CollapseView mPurchaseCollapseView;
    private FragmentManager mFragmentManager;
    /**
     * Assigned only by initLoginCollapseViewIfNeeded, and only when no user is logged in;
     * otherwise it stays null.
     */
    private CollapseView mLoginUserCollapseView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_payment_fragment_layout, container, false);
        // Stored before initViews because every setFragment call made during setup passes this
        // manager.
        mFragmentManager = getFragmentManager();
        initViews(view);
        UiUtils.dismissKeyboard(getActivity());
        return view;
    }

    private void initViews(View view) {
        initPageTitle(view);
        initPurchaseCollapseView(view);
        initVoucherCollapseView(view);
        initLoginCollapseViewIfNeeded(view);
    }

    private void initPageTitle(View view) {
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // With arguments present but no title key, the preview-end text is used; with no
            // arguments at all, the title text from the layout is kept.
            int titleId = bundle.getInt(BUNDLE_KEY_PAGE_TITLE_ID, R.string.paymentpage_preview_end_text);
            final TextView pageTitle = (TextView) view.findViewById(R.id.reader_payment_page_title);
            pageTitle.setText(titleId);
        }
    }

    private void initPurchaseCollapseView(View view) {
        // Must be assigned before createPurchaseCollapseViewFragment runs, because the
        // single-purchase branch sets this view's header title.
        mPurchaseCollapseView = (CollapseView) view.findViewById(R.id.collapse_view_purchase);
        mPurchaseCollapseView.setFragment(createPurchaseCollapseViewFragment(), mFragmentManager);
        startDelayedExpandAnimation(mPurchaseCollapseView);
    }

    private void initVoucherCollapseView(View view) {
        final CollapseView voucherCodeCollapseView = (CollapseView) view.findViewById(R.id.collapse_view_voucher_code);
        voucherCodeCollapseView.setFragment(VoucherFragment.createForReader(), mFragmentManager);
        // The voucher section is always built and given its fragment; the branding flag only
        // decides whether it is visible.
        voucherCodeCollapseView.setVisibility(Branding.getVisibilityForBoolean("voucher_enabled"));
    }

    private PurchaseFragment createPurchaseCollapseViewFragment() {
        final PurchaseFragment purchaseFragment;
        final Bundle bundle = getArguments();
        if (bundle != null) {
            purchaseFragment = createPurchaseFragmentWithBundle(bundle);
        } else {
            purchaseFragment = PurchaseFragment.createForReader();
        }
        return purchaseFragment;
    }

    private PurchaseFragment createPurchaseFragmentWithBundle(Bundle bundle) {
        final PurchaseFragment purchaseFragment;
        final String priceText =  bundle.getString(BUNDLE_KEY_PRICE_TEXT);
        final boolean shouldShowSubscriptionButtons = bundle.getBoolean(BUNDLE_KEY_SHOULD_SHOW_SUBSCRIPTION_BUTTONS);
        // Subscription buttons need the cover's category id; without them the header is renamed to
        // single purchase and only the edition purchase button is offered.
        if (shouldShowSubscriptionButtons) {
            long coverId = bundle.getLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER);
            purchaseFragment = PurchaseFragment.createForReaderWithPurchaseEditionButton(coverId, priceText);
        } else {
            mPurchaseCollapseView.setHeaderTitle(R.string.single_purchase);
            purchaseFragment = PurchaseFragment.createForReaderWithOnlyPurchaseEditionButton(priceText);
        }
        return purchaseFragment;
    }

    private void initLoginCollapseViewIfNeeded(View view) {
        if (!PreferencesHelper.isUserLoggedIn()) {
            mLoginUserCollapseView = (CollapseView) view.findViewById(R.id.collapse_view_login_user);
            mLoginUserCollapseView.setFragment(LoginFragment.createWithoutRegisterButton(), mFragmentManager);
            mLoginUserCollapseView.setVisibility(Branding.getVisibilityForBoolean("sign_in_enabled"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so bus events reach this fragment only while it
        // is resumed.
        EventBusProvider.getInstance().register(this);
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        // After a successful user request the login section is no longer needed, so it is removed
        // from the layout and the purchase section is opened.
        mLoginUserCollapseView.setVisibility(View.GONE);
        mPurchaseCollapseView.animateExpanding();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    protected void refreshCollapseViews() {
        mPurchaseCollapseView.animateExpanding();
    }
}
