package com.zaltafen.pmx_client.activities;

import static com.zaltafen.pmx_client.activities.KioskSession.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.BillingServiceStandIn;
import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Buying an edition on the reader's payment page through the store stand-ins, against the content
 * server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * A new binding for each test, made in setUp.
     */
    private BillingServiceStandIn mBilling;

    @Before
    public void setUp() throws Exception {
        // The server comes up before the Play store is bound. The Amazon test calls server() again
        // to reach the same server's log.
        KioskSession.server();
        mBilling = KioskSession.bindPlayStore();
    }

    /**
     * The branding, the session and the Amazon stand-in keep their values for the process, so all
     * go back to their defaults once the test's activities are gone.
     */
    @After
    public void closeActivities() throws Exception {
        KioskSession.closeAll();
        // The stored token is put back, which undoes the "expired-session" set by the failure
        // test.
        ServerHelper.setAuthToken(PreferencesHelper.getAuthToken());
        setAppStore("google");
        Branding.setBoolean("paypal_enabled", false);
        PurchasingManager.setPurchaseAnswerForTest(PurchaseResponse.PurchaseRequestStatus.FAILED);
    }

    @Test
    public void googleStoreAnswersUnpaidUntilATestPaysThenTheEditionUnlocks() {
        ActivityController<MainActivity> kiosk = KioskSession.startKiosk();
        // Each test buys a different edition (201, 102, 301), so a purchase on the shared server
        // does not unlock another test's edition.
        ActivityController<ReaderActivity> reader = openPaymentPage(kiosk, 201);
        ViewPager pager = (ViewPager) reader.get().findViewById(R.id.pager);

        // The store's default answer sends nothing; a receipt sent would end in a toast of its own.
        buyAndHandBack(reader.get());
        mBilling.setPaidAnswerForTest();
        buyAndHandBack(reader.get());
        // 4 is the full edition; a preview has fewer pages.
        Await.until(() -> pager.getAdapter().getCount() == 4);
        // Exactly one toast shows that the first, unpaid attempt showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Thank you for your purchase", latestToast());
    }

    @Test
    public void amazonStoreAnswersUnpaidUntilATestPaysThenTheEditionUnlocks() throws Exception {
        ContentServer server = KioskSession.server();
        setAppStore("amazon");
        ActivityController<MainActivity> kiosk = KioskSession.startKiosk();
        ActivityController<ReaderActivity> reader = openPaymentPage(kiosk, 102);
        ViewPager pager = (ViewPager) reader.get().findViewById(R.id.pager);

        // The store's default answer sends nothing; a receipt sent would end in a toast of its own.
        reader.get().findViewById(R.id.purchase_fragment_purchase_button).performClick();
        PurchasingManager.setPurchaseAnswerForTest(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
        reader.get().findViewById(R.id.purchase_fragment_purchase_button).performClick();
        Await.until(() -> pager.getAdapter().getCount() == 4);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Thank you for your purchase", latestToast());
        // The reader is closed before the kiosk opens the subscription dialog.
        reader.close();

        // The store's catalogue holds the subscriptions, so the dialog offers them. The yearly
        // News one leaves the other tests' editions (201, 301) unpaid on the shared server.
        ActivityController<SubscriptionActivity> dialog = KioskSession.openSubscriptions(kiosk);
        ViewGroup offers = (ViewGroup) dialog.get().findViewById(R.id.purchase_fragment_subscription_container);
        // The offers arrive asynchronously. Child 1 is the yearly News subscription named above.
        Await.until(() -> offers.getChildCount() == 2);
        offers.getChildAt(1).performClick();
        // This waits for the server's own log of the accepted request, since nothing on screen
        // changes.
        Await.until(() -> server.answered().contains("POST /api/subscriptions/amazon 200"));
    }

    @Test
    public void paymentMethodIsAskedOnlyWhilePayPalIsEnabledAndNoneIsStored() {
        // PayPal is enabled before the kiosk starts.
        Branding.setBoolean("paypal_enabled", true);
        ActivityController<MainActivity> kiosk = KioskSession.startKiosk();
        ActivityController<ReaderActivity> reader = openPaymentPage(kiosk, 301);
        ShadowActivity shadow = shadowOf(reader.get());

        reader.get().findViewById(R.id.purchase_fragment_purchase_button).performClick();
        AlertDialog dialog = KioskSession.latestDialog();
        assertEquals("How would you like to pay?", shadowOf(dialog).getMessage().toString());
        // Nothing is sent to a store until a method is chosen.
        assertNull(shadow.getLastIntentSenderRequest());
        // The negative button picks a method and stores it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper runs the work the choice posted, which sends the intent sender request.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentSenderRequest first = shadow.getLastIntentSenderRequest();
        assertNotNull(first);

        // The stored method decides from now on.
        reader.get().findViewById(R.id.purchase_fragment_purchase_button).performClick();
        // The latest dialog is still the old one, so no new question was shown.
        assertSame(dialog, KioskSession.latestDialog());
        // A new request was sent straight away, using the stored method.
        assertNotSame(first, shadow.getLastIntentSenderRequest());
    }

    @Test
    public void aFailedServerAnswerPostsPurchaseFailedEvent() {
        ActivityController<MainActivity> kiosk = KioskSession.startKiosk();
        ActivityController<ReaderActivity> reader = openPaymentPage(kiosk, 301);
        ViewPager pager = (ViewPager) reader.get().findViewById(R.id.pager);
        List<PurchaseFailedEvent> failures = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void onPurchaseFailed(PurchaseFailedEvent event) {
                failures.add(event);
            }
        };
        EventBusProvider.getInstance().register(subscriber);

        // The server no longer knows the app's session, so it refuses the paid receipt.
        ServerHelper.setAuthToken("expired-session");
        mBilling.setPaidAnswerForTest();
        buyAndHandBack(reader.get());
        Await.until(() -> failures.size() == 1);
        // Unregistered once the single expected event has arrived.
        EventBusProvider.getInstance().unregister(subscriber);
        assertEquals("This product is not available", latestToast());
        // Still 2 pages: the refused receipt left the edition locked.
        assertEquals(2, pager.getAdapter().getCount());
    }

    private static ActivityController<ReaderActivity> openPaymentPage(ActivityController<MainActivity> kiosk,
            long editionId) {
        ActivityController<ReaderActivity> reader = KioskSession.openCover(kiosk, editionId);
        ViewPager pager = (ViewPager) reader.get().findViewById(R.id.pager);
        // The adapter is null until the edition loads. More than one page means there is a page to
        // jump from.
        Await.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
        reader.get().findViewById(R.id.reader_jump_to_payment_page_button).performClick();
        // The purchase button exists only once the payment page's fragment is shown.
        Await.until(() -> reader.get().findViewById(R.id.purchase_fragment_purchase_button) != null);
        return reader;
    }

    /**
     * A build's app_store comes from its branding.xml; Branding keeps the values in memory and
     * sets only flags in public, so the test sets the store as the debug settings set a flag.
     */
    private static void setAppStore(String store) throws Exception {
        // The private static set(String, String) is called by name, so renaming it makes this
        // throw NoSuchMethodException. invoke takes null as the target because the method is
        // static.
        Method set = Branding.class.getDeclaredMethod("set", String.class, String.class);
        set.setAccessible(true);
        set.invoke(null, Branding.APP_STORE, store);
    }

    private static void buyAndHandBack(Activity activity) {
        activity.findViewById(R.id.purchase_fragment_purchase_button).performClick();
        // The Play store's answer reaches the activity only when handed back this way.
        KioskSession.handBackStoreResult(activity);
    }
}
