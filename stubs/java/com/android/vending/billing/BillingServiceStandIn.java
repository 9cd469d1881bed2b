/*
 * Stand-in for the Google Play billing service, which cannot be had here. Written from the app's
 * calls only. The store answers unpaid; only a test's own call sets another answer.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Billing service whose purchases are cancelled unless setPaidAnswerForTest was called first.
 * A test binds it with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent and
 * hands the started buy intent back with ShadowActivity.callOnActivityResult(
 * getLastIntentSenderRequest().requestCode, getResultCode(buyIntent), buyIntent).
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, List<JsonObject>> purchasesByType = new HashMap<String, List<JsonObject>>();
    private boolean paidAnswer;
    private int purchaseCount;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /**
     * Makes the next purchase succeed.
     */
    public void setPaidAnswerForTest() {
        paidAnswer = true;
    }

    /**
     * The activity result code that belongs to a buy intent.
     */
    public static int getResultCode(Intent buyIntent) {
        return buyIntent.getIntExtra(RESPONSE_CODE, RESULT_USER_CANCELED) == RESULT_OK ? Activity.RESULT_OK
                : Activity.RESULT_CANCELED;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for any API version and type, whereas Google Play answers with an error code
        // when billing or the type is not supported.
        return RESULT_OK;
    }

    /**
     * Knows no prices: each detail holds only the product id and type.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JsonObject detail = new JsonObject();
            detail.addProperty("productId", sku);
            detail.addProperty("type", type);
            details.add(detail.toString());
        }
        Bundle bundle = response();
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent buyIntent = new Intent("com.android.vending.billing.PURCHASE");
        // The purchase is recorded here, when the buy intent is made, so getPurchases lists it
        // even if the intent is never started; Google Play records it only once the user completes
        // the purchase flow, and answers ITEM_ALREADY_OWNED for a SKU already owned, which this
        // stub sells again.
        if (paidAnswer) {
            paidAnswer = false;
            JsonObject purchase = new JsonObject();
            purchase.addProperty("orderId", "standin." + UUID.randomUUID());
            purchase.addProperty("packageName", packageName);
            purchase.addProperty("productId", sku);
            purchase.addProperty("purchaseTime", System.currentTimeMillis());
            purchase.addProperty("purchaseState", 0);
            purchase.addProperty("developerPayload", developerPayload);
            purchase.addProperty("purchaseToken", UUID.randomUUID().toString());
            purchasesOf(type).add(purchase);
            buyIntent.putExtra(RESPONSE_CODE, RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                    .putExtra("INAPP_DATA_SIGNATURE", "");
        } else {
            buyIntent.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        }
        Bundle bundle = response();
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, ++purchaseCount, buyIntent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Lists the purchases made while paid, all on one page.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        for (JsonObject purchase : purchasesOf(type)) {
            data.add(purchase.toString());
        }
        Bundle bundle = response();
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(data.size(), "")));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JsonObject purchase : purchasesOf("inapp")) {
            if (purchase.get("purchaseToken").getAsString().equals(purchaseToken)) {
                purchasesOf("inapp").remove(purchase);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private List<JsonObject> purchasesOf(String type) {
        List<JsonObject> purchases = purchasesByType.get(type);
        if (purchases == null) {
            purchases = new ArrayList<JsonObject>();
            purchasesByType.put(type, purchases);
        }
        return purchases;
    }

    private static Bundle response() {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        return bundle;
    }
}
