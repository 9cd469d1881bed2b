/*
 * Stand-in for the Amazon In-App Purchasing library, which cannot be had here. Written from the
 * app's calls only. The store answers unpaid; only a test's own call sets another answer.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers every request on the main thread, as the store does. A purchase fails unless a test
 * has set another answer with setPurchaseAnswerForTest; only successful purchases are entitled.
 */
public final class PurchasingManager {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Set<String> ENTITLED_SKUS = new LinkedHashSet<String>();
    private static PurchasingObserver observer;
    private static PurchaseResponse.PurchaseRequestStatus purchaseAnswer = PurchaseResponse.PurchaseRequestStatus.FAILED;

    public static void setPurchaseAnswerForTest(PurchaseResponse.PurchaseRequestStatus answer) {
        purchaseAnswer = answer;
    }

    public static void registerObserver(PurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        post(new Runnable() {
            public void run() {
                // Always reports sandbox mode; the store passes false in production.
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        post(new Runnable() {
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse());
            }
        });
        return newRequestId();
    }

    /**
     * The catalogue holds every SKU the app asks about. No console tells the stand-in which SKUs
     * are subscriptions, and the app reads the type only to pick the subscriptions it offers, so
     * each item is a subscription.
     */
    public static String initiateItemDataRequest(Set<String> skus) {
        final Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            items.put(sku, new Item(Item.ItemType.SUBSCRIPTION));
        }
        post(new Runnable() {
            public void run() {
                observer.onItemDataResponse(new ItemDataResponse(items));
            }
        });
        return newRequestId();
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = newRequestId();
        final PurchaseResponse.PurchaseRequestStatus answer = purchaseAnswer;
        if (answer == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            ENTITLED_SKUS.add(sku);
        }
        post(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, sku, answer));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = newRequestId();
        post(new Runnable() {
            public void run() {
                // Every entitlement is listed whatever the offset; the store lists only updates
                // since that offset.
                observer.onPurchaseUpdatesResponse(
                        new PurchaseUpdatesResponse(requestId, new LinkedHashSet<String>(ENTITLED_SKUS), offset));
            }
        });
        return requestId;
    }

    private static void post(Runnable runnable) {
        if (observer != null) {
            HANDLER.post(runnable);
        }
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }
}
