/*
 * Stand-in for the Amazon In-App Purchasing library, which cannot be had here. Written from the
 * app's calls only. The store answers unpaid; only a test's own call sets another answer.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

public final class ItemDataResponse {

    private final Map<String, Item> itemData;

    ItemDataResponse(Map<String, Item> itemData) {
        this.itemData = itemData;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }
}
