/*
 * Stand-in for the Amazon In-App Purchasing library, which cannot be had here. Written from the
 * app's calls only. The store answers unpaid; only a test's own call sets another answer.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

    void onSdkAvailable(boolean isSandboxMode);

    void onGetUserIdResponse(GetUserIdResponse getUserIdResponse);

    void onItemDataResponse(ItemDataResponse itemDataResponse);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
