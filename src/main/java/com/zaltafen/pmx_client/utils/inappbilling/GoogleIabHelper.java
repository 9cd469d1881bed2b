/*
 * Talks to the store's billing service over a bound AIDL connection. setUpServiceConnection
 * requests the binding, and the connection callback then stores the service and checks whether
 * in-app billing is supported. Purchases, purchase lists and subscription details all call the
 * service with API version 3 and this package's name. A purchase starts the store's buy flow with
 * REQUEST_CODE_PURCHASE; the activity passes the result data to isValidPurchaseIntent and
 * getPurchaseReceipt. isReady tells whether the service is connected and supports billing.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Toaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play In-app Billing v3 through the billing service: buys covers ("inapp") and
 * subscriptions ("subs"), lists the purchases and the subscription details.
 */
public class GoogleIabHelper {

    private static final String LOG_TAG = GoogleIabHelper.class.getSimpleName();

    /**
     * Version of the billing API sent with every service call.
     */
    private static final int API_VERSION = 3;

    /**
     * Differs from the other request codes the activities receive (789, 1001, 9000).
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Service response codes: 0 is success, 7 means the item is already owned.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Bundle keys that the version 3 billing API uses in its requests and responses.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";

    /**
     * Used to bind and unbind the service and to supply the package name sent with each request.
     */
    private final Context mContext;
    /**
     * Set and cleared by the connection callbacks and unbindServiceConnection; null while
     * disconnected.
     */
    private IInAppBillingService mService;
    private boolean mBillingSupported;
    /**
     * Records a successful bindService call, so unbindServiceConnection unbinds only what was
     * bound.
     */
    private boolean mBound;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Converts the binder to the AIDL interface; the support check that follows is a
            // synchronous remote call on the main thread.
            mService = IInAppBillingService.Stub.asInterface(binder);
            mBillingSupported = isBillingSupported();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the store process goes away. The binding itself remains, so mBound stays
            // true and the system reconnects later.
            mService = null;
            mBillingSupported = false;
        }
    };

    public GoogleIabHelper(Context context) {
        mContext = context;
    }

    public void setUpServiceConnection() {
        // Setting the package makes the intent explicit and restricts it to the Play Store app.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // bindService returns false when the service cannot be bound; the OR keeps an earlier
        // successful binding recorded, so a failed repeat call does not lose it.
        mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE) || mBound;
    }

    /**
     * True once the binding is requested: BIND_AUTO_CREATE connects (and reconnects) by itself.
     */
    public boolean isServiceConnected() {
        // Also true for a binding still waiting for onServiceConnected; isReady is the check that
        // the service can actually be called.
        return mBound || mService != null;
    }

    public boolean isReady() {
        return mService != null && mBillingSupported;
    }

    public void unbindServiceConnection() {
        // Unbinding only a recorded binding avoids the IllegalArgumentException that unbindService
        // throws for a connection that was never bound.
        if (mBound) {
            mContext.unbindService(mServiceConnection);
            mBound = false;
        }
        // onServiceDisconnected is not called on an explicit unbind, so the service reference is
        // cleared here.
        mService = null;
    }

    /**
     * Checks support for the inapp type only; a remote failure counts as unsupported.
     */
    private boolean isBillingSupported() {
        try {
            return mService != null
                    && mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            Log.e(LOG_TAG, ":: isBillingSupported ::" + e.getMessage());
            return false;
        }
    }

    public void purchaseCover(Activity activity, String productId) {
        purchase(activity, productId, ITEM_TYPE_INAPP);
    }

    public void purchaseSubscription(Activity activity, String productId) {
        purchase(activity, productId, ITEM_TYPE_SUBS);
    }

    /**
     * Starts the store's buy flow; its result reaches the activity's onActivityResult.
     */
    private void purchase(Activity activity, String productId, String type) {
        try {
            // The last argument is an empty developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), productId, type, "");
            int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // The result returns to the activity with request code 10001; the fill-in intent
                // is empty and no flags change.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
            } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                // Code 7: the user owns the product already, so no buy flow starts.
                Toaster.toastLong(R.string.toast_product_already_purchased);
            } else {
                // Every other non-OK code gets the same invalid-product toast.
                Toaster.toastLong(R.string.toast_product_invalid);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // A remote or intent-sender failure is only logged, and the user sees no message.
            Log.e(LOG_TAG, ":: purchase ::" + e.getMessage());
        }
    }

    public boolean isValidPurchaseIntent(int requestCode, Intent data) {
        // A missing response code reads as -1 and fails the check, as does every non-zero code.
        return requestCode == REQUEST_CODE_PURCHASE && data != null
                && data.getIntExtra(RESPONSE_CODE, -1) == BILLING_RESPONSE_RESULT_OK;
    }

    public String getPurchaseReceipt(Intent data) {
        // Returns the purchase JSON that the store put into the result intent.
        return data.getStringExtra(INAPP_PURCHASE_DATA);
    }

    public List<String> getPurchasedCoversData() {
        return getPurchasesData(ITEM_TYPE_INAPP);
    }

    public List<String> getPurchasedSubscriptionsData() {
        return getPurchasesData(ITEM_TYPE_SUBS);
    }

    /**
     * Reads every page of the purchase data JSON strings of one item type.
     */
    private List<String> getPurchasesData(String type) {
        List<String> purchasesData = new ArrayList<>();
        // The first request has no token; each response's token fetches the next page until the
        // token is empty or missing.
        String continuationToken = null;
        try {
            do {
                Bundle purchases = mService.getPurchases(API_VERSION, mContext.getPackageName(), type, continuationToken);
                if (purchases.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK) {
                    // A page with a non-OK code adds nothing, but its continuation token is still
                    // followed.
                    purchasesData.addAll(purchases.getStringArrayList(INAPP_PURCHASE_DATA_LIST));
                }
                continuationToken = purchases.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            // On a remote failure, the pages collected before it are still returned.
            Log.e(LOG_TAG, ":: getPurchasesData ::" + e.getMessage());
        }
        return purchasesData;
    }

    /**
     * Returns the details JSON strings of the subscriptions the store knows; none when the service
     * is not ready, because callers do not check that first. It blocks on the service.
     */
    public List<String> getSubscriptionDetails(ArrayList<String> productIds) {
        List<String> details = new ArrayList<>();
        if (!isReady()) {
            return details;
        }
        Bundle querySkus = new Bundle();
        // All product ids are sent in a single request.
        querySkus.putStringArrayList(ITEM_ID_LIST, productIds);
        try {
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS, querySkus);
            if (skuDetails.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK) {
                // Only an OK response adds entries; otherwise the list stays empty.
                details.addAll(skuDetails.getStringArrayList(DETAILS_LIST));
            }
        } catch (RemoteException e) {
            // A remote failure is logged and yields whatever was collected, here an empty list.
            Log.e(LOG_TAG, ":: getSubscriptionDetails ::" + e.getMessage());
        }
        return details;
    }
}
