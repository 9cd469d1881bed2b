package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the server has accepted a voucher code.
 */
public class VoucherCodeSuccessEvent {

}
