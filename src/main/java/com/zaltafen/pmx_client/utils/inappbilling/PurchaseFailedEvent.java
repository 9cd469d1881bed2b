package com.zaltafen.pmx_client.utils.inappbilling;

/**
 * Sent when a store purchase or the server's acceptance of its receipt failed.
 */
public class PurchaseFailedEvent {

}
