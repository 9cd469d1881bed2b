/*
 * Stand-in for the Amazon In-App Purchasing library, which cannot be had here. Written from the
 * app's calls only. The store answers unpaid; only a test's own call sets another answer.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final String requestId;
    private final String sku;
    private final PurchaseRequestStatus purchaseRequestStatus;

    PurchaseResponse(String requestId, String sku, PurchaseRequestStatus purchaseRequestStatus) {
        this.requestId = requestId;
        this.sku = sku;
        this.purchaseRequestStatus = purchaseRequestStatus;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return purchaseRequestStatus;
    }
}
