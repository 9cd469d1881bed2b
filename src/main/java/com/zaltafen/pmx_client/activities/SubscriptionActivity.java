/*
 * Shows a KioskPaymentFragment and handles what comes back from store purchases. The purchase
 * result arrives in onActivityResult and goes to InAppBillingHelper, and the success or failure
 * events are answered with a toast while the activity is resumed.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.payment.KioskPaymentFragment;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

/**
 * Kiosk subscription dialog; the store purchases its PurchaseFragment starts report back to this
 * activity.
 */
public class SubscriptionActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on the first creation; a recreated activity keeps the restored fragment.
        if (savedInstanceState == null) {
            replaceFragment(new KioskPaymentFragment());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribed only between onResume and onPause, so events posted while paused do not reach
        // this activity.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Passes every activity result to the billing helper, which handles purchase results.
            InAppBillingHelper.getInstance().handleGooglePurchaseIntent(requestCode, resultCode, data);
        } catch (ApiNotInitializedException e) {
            // If the billing API is not set up, its message is shown instead of a result.
            Toaster.toastLong(e.getMessage());
        }
    }

    @Subscribe
    public void onPurchaseSuccess(PurchaseSuccessEvent event) {
        Toaster.toastLong(R.string.toast_purchase_success);
    }

    @Subscribe
    public void onPurchaseFailed(PurchaseFailedEvent event) {
        Toaster.toastLong(R.string.toast_product_invalid);
    }
}
