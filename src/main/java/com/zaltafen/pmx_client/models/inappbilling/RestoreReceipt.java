/*
 * Wraps Google purchases in one object so Gson writes them as the "receipts" array; the caller's
 * list is held by reference.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body of a restore request, {"receipts": [...]}.
 */
public class RestoreReceipt {

    @SerializedName("receipts")
    private ArrayList<GoogleReceipt> mReceipts;

    public RestoreReceipt(ArrayList<GoogleReceipt> receipts) {
        mReceipts = receipts;
    }
}
