package com.zaltafen.pmx_client.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.GridView;

import com.android.vending.billing.BillingServiceStandIn;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.stubserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The steps the payment and account tests share: the content server stand-in (one per test
 * class, as the app's state lives for the process), the kiosk's start and opening a cover.
 */
final class KioskSession {

    /**
     * One server serves the whole test class; it is never stopped here.
     */
    private static ContentServer sServer;
    /**
     * Controllers in the order started, destroyed by closeAll.
     */
    private static final List<ActivityController<?>> sOpen = new ArrayList<>();

    /**
     * Starts the server once and points the app at it; the app's start has set the branding URL.
     */
    static ContentServer server() throws Exception {
        // Runs on every call, before the app decodes anything.
        StandIn.setUpGraphics();
        // Started once; later calls reuse it.
        if (sServer == null) {
            sServer = ContentServer.start(0, StandIn.DATA);
        }
        // Set on every call, after the app's start has set the branding URL, so the server's URL
        // holds.
        ServerUrlHolder.setBaseServerUrl(sServer.getBaseUrl());
        return sServer;
    }

    /**
     * Starts MainActivity; on the first run it retries the account creation as a user does. Returns
     * once the covers show.
     */
    static ActivityController<MainActivity> startKiosk() {
        return track(Kiosk.start());
    }

    /**
     * Taps the cover of an edition in the kiosk grid and returns the intent the kiosk started.
     */
    static Intent tapCover(MainActivity kiosk, long editionId) {
        GridView grid = (GridView) kiosk.findViewById(R.id.covers_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only laid-out children are searched; a cover off screen is not found.
            if (((Cover) grid.getItemAtPosition(i)).mEditionId == editionId) {
                // Passes the child view, position and id, as a user's tap does.
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
                return shadowOf(kiosk).getNextStartedActivity();
            }
        }
        throw new AssertionError("no cover of edition " + editionId);
    }

    /**
     * Starts the activity the given one started last, as the system would.
     */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing or different intent fails, naming what was started.
        if (intent == null || !intent.getComponent().getClassName().equals(activityClass.getName())) {
            throw new AssertionError("expected " + activityClass.getSimpleName() + " but was " + intent);
        }
        return track(Robolectric.buildActivity(activityClass, intent).setup());
    }

    /**
     * Starts the reader on the edition of a cover the user tapped in the kiosk.
     */
    static ActivityController<ReaderActivity> openCover(ActivityController<MainActivity> kiosk, long editionId) {
        return track(Robolectric.buildActivity(ReaderActivity.class, tapCover(kiosk.get(), editionId)).setup());
    }

    /**
     * Opens the subscription dialog from the kiosk's right menu.
     */
    static ActivityController<SubscriptionActivity> openSubscriptions(ActivityController<MainActivity> kiosk) {
        kiosk.get().findViewById(R.id.right_menu_subscription_button).performClick();
        // Paused, as the kiosk is when the dialog covers it.
        kiosk.pause();
        return startNext(kiosk.get(), SubscriptionActivity.class);
    }

    private static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        sOpen.add(controller);
        return controller;
    }

    /**
     * Destroys the activities a test started, last first, as a user leaving the app does; the
     * next test of the class then finds no activity of this one on the event bus.
     */
    static void closeAll() {
        // Reversed so the last activity started is destroyed first.
        Collections.reverse(sOpen);
        for (ActivityController<?> controller : sOpen) {
            controller.close();
        }
        // Cleared so the next test starts with none.
        sOpen.clear();
    }

    /**
     * Binds the billing stand-in as the device's Play store, for the next InAppBillingHelper.
     */
    static BillingServiceStandIn bindPlayStore() {
        BillingServiceStandIn billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
        // The helper's bind intent, by action and package, then reaches the BillingServiceStandIn.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    /**
     * The store's purchase screen that the activity started answers, and its result goes back to
     * the activity, as the device does.
     */
    static void handBackStoreResult(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        // send starts the buy intent, and the application's shadow records it.
        request.send();
        Intent buyIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The result code is the one BillingServiceStandIn gives for this buy intent.
        shadow.callOnActivityResult(request.requestCode, BillingServiceStandIn.getResultCode(buyIntent), buyIntent);
    }

    static String latestToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        // Null when no toast was shown.
        return text == null ? null : text.toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
