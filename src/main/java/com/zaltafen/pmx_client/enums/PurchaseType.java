package com.zaltafen.pmx_client.enums;

/**
 * What a store purchase bought: a single edition or a subscription.
 */
public enum PurchaseType {

    /**
     * A single edition, which is stored and listed as a cover.
     */
    COVER,
    SUBSCRIPTION

}
