/*
 * Opens the second cover, an edition not bought, with the billing bind served by
 * BillingServiceStandIn, and checks the reader's preview pages and the purchase fragment on the
 * pager's final page. The payment page is reached with the jump button; the purchase fragment
 * fills in after an asynchronous load, so the test awaits the subscription description and idles
 * the main looper before reading texts and sizes. The voucher panel is then expanded to show its
 * code field.
 */
package com.zaltafen.pmx_client.activities.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.Kiosk;
import com.zaltafen.pmx_client.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * An edition the device's user has not bought: its preview, then the payment page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewPaymentTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void theReaderShowsThePreviewPagesThenThePaymentPage() {
        // The device's Play store, which the app binds for prices and subscriptions.
        Application application = RuntimeEnvironment.getApplication();
        // Any bindService call with this action and package now connects to BillingServiceStandIn.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn(application));
        ReaderActivity reader = Reading.tapCover(Kiosk.start(), 1).get();
        ViewPager pager = reader.findViewById(R.id.pager);
        // Three items: the preview pages and, last, the payment page at index 2.
        assertEquals(3, pager.getAdapter().getCount());
        // An edition not bought shows the toolbar's payment button.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.toolbar_button_payment).getVisibility());

        reader.findViewById(R.id.reader_jump_to_payment_page_button).performClick();
        assertEquals(2, pager.getCurrentItem());
        Await.until(() -> reader.findViewById(R.id.purchase_fragment_subscription_description) != null
                && reader.findViewById(R.id.purchase_fragment_subscription_description).getVisibility() == View.VISIBLE);
        // Lets pending layout passes and the panel's animations run for a second of looper time
        // before texts and sizes are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("This is the end of the preview.", text(reader, R.id.reader_payment_page_title));
        assertTrue(reader.findViewById(R.id.purchase_fragment_purchase_button).isShown());
        assertEquals("Buy this edition for 3.99 EUR", text(reader, R.id.purchase_fragment_purchase_button));
        LinearLayout subscriptions = reader.findViewById(R.id.purchase_fragment_subscription_container);
        // One button per subscription offered; the first button's label joins title, period and
        // price with vertical bars.
        assertEquals(2, subscriptions.getChildCount());
        assertEquals("All editions, monthly | monthly | 4.99 EUR", ((Button) subscriptions.getChildAt(0)).getText().toString());
        // The expanded panel takes the height of its content at the page's width: the wrapped
        // description shows all its lines.
        TextView description = reader.findViewById(R.id.purchase_fragment_subscription_description);
        assertTrue(description.getLineCount() > 1);
        // The view's inner height equals the height of its text layout, so no wrapped line is
        // clipped.
        assertEquals(description.getLayout().getHeight(),
                description.getHeight() - description.getTotalPaddingTop() - description.getTotalPaddingBottom());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.collapse_view_voucher_code).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.collapse_view_login_user).getVisibility());
        // A tap on the voucher panel's header expands it; once the looper has idled, the voucher
        // code field is visible.
        reader.findViewById(R.id.collapse_view_voucher_code).findViewById(R.id.header_container).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(reader.findViewById(R.id.vouchercode).isShown());
    }

    /**
     * Reads a view's text as a plain String so assertEquals compares content.
     */
    private static String text(ReaderActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }
}
