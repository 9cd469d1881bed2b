package com.zaltafen.pmx_client.activities;

import static com.zaltafen.pmx_client.activities.KioskSession.latestDialog;
import static com.zaltafen.pmx_client.activities.KioskSession.latestToast;
import static com.zaltafen.pmx_client.activities.KioskSession.openSubscriptions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The kiosk's subscription dialog (buy, list, cancel) and the restore of the store's purchases,
 * through the Play store's stand-in and against the content server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSubscriptionsTest {

    private BillingServiceStandIn mBilling;

    @Before
    public void setUp() throws Exception {
        KioskSession.server();
        mBilling = KioskSession.bindPlayStore();
    }

    @After
    public void closeActivities() {
        KioskSession.closeAll();
    }

    @Test
    public void subscriptionIsBoughtListedCancelledAndRestored() {
        ActivityController<MainActivity> kiosk = KioskSession.startKiosk();

        // Buy: the dialog offers the store's subscriptions; the user has none yet.
        ActivityController<SubscriptionActivity> dialog = openSubscriptions(kiosk);
        assertEquals(View.VISIBLE, dialog.get().findViewById(R.id.user_subscription_fake_view).getVisibility());
        ViewGroup offers = (ViewGroup) dialog.get().findViewById(R.id.purchase_fragment_subscription_container);
        Await.until(() -> offers.getChildCount() == 2);
        Button monthly = (Button) offers.getChildAt(0);
        // Only the prefix is checked, so the rest of the button's text (after the last separator)
        // may vary.
        assertTrue(monthly.getText().toString().startsWith("All editions, monthly | monthly | "));
        // The paid answer has to be set before the click, because the click starts the store
        // purchase that reads it.
        mBilling.setPaidAnswerForTest();
        monthly.performClick();
        // The store's result is handed back to the subscription dialog, which is the activity that
        // started the purchase.
        KioskSession.handBackStoreResult(dialog.get());
        Await.until(() -> "Thank you for your purchase".equals(latestToast()));
        // The account is refreshed after the purchase, bringing the user's subscriptions.
        Await.until(() -> DatabaseHelper.getUserSubscriptions().size() == 1);
        dialog.close();
        kiosk.resume();

        // The list: validity and a cancel button.
        ActivityController<SubscriptionActivity> list = openSubscriptions(kiosk);
        assertEquals("All editions, monthly",
                ((TextView) list.get().findViewById(R.id.user_subscription_row_title)).getText().toString());
        // The date is checked only by its pattern: two-digit day and month and a four-digit year,
        // separated by dots.
        assertTrue(((TextView) list.get().findViewById(R.id.user_subscription_row_expiration_date)).getText()
                .toString().matches("valid until \\d\\d\\.\\d\\d\\.\\d{4}"));
        Button cancel = (Button) list.get().findViewById(R.id.user_subscription_row_cancel_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // The cancel takes effect only after the confirmation dialog's positive button is pressed.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> "cancelled".equals(cancel.getText().toString()));
        // Once cancelled, the row's button shows the new state and cannot be pressed again.
        assertFalse(cancel.isEnabled());
        list.close();
        kiosk.resume();

        // Restore asks first, then sends the store's purchases.
        kiosk.get().findViewById(R.id.right_menu_restore_button).performClick();
        assertEquals("Restore purchases", shadowOf(latestDialog()).getTitle().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> "Your purchases have been restored".equals(latestToast()));
    }
}
