/*
 * Shows the kiosk voucher form; once a voucher code succeeds, it logs the event and closes.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.VoucherFragment;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;

/**
 * Kiosk voucher dialog; it closes once a code has been redeemed.
 */
public class VoucherActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on the first creation; a recreated activity keeps the restored fragment.
        if (savedInstanceState == null) {
            replaceFragment(VoucherFragment.createForKiosk());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens only while resumed; a success posted while paused does not close the dialog.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onVoucherCodeSuccess(VoucherCodeSuccessEvent event) {
        FlurryHelper.logEvent("transaction_voucher_code_complete", "kiosk");
        finish();
    }
}
