/*
 * Stand-in for the Amazon In-App Purchasing library, which cannot be had here. Written from the
 * app's calls only. The store answers unpaid; only a test's own call sets another answer.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {

    private final String requestId;
    private final Set<String> entitledSkus;
    private final Offset offset;

    PurchaseUpdatesResponse(String requestId, Set<String> entitledSkus, Offset offset) {
        this.requestId = requestId;
        this.entitledSkus = entitledSkus;
        this.offset = offset;
    }

    /**
     * Always false here; the store can page updates.
     */
    public boolean isMore() {
        return false;
    }

    public Offset getOffset() {
        return offset;
    }
}
