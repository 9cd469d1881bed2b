package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.enums.PurchaseType;

/**
 * Sent when a store has confirmed a purchase; carries the receipt that goes to the server.
 */
public class PurchaseSuccessEvent {

    public final PurchaseType mType;
    /**
     * The receipt is passed on exactly as the store returned it, a json string for the server.
     */
    public final String mReceiptJson;

    public PurchaseSuccessEvent(PurchaseType type, String receiptJson) {
        mType = type;
        mReceiptJson = receiptJson;
    }

}
