/*
 * Routes purchases and restores of covers and subscriptions either to the Amazon purchasing API or
 * to a Google billing helper, chosen by the app's store branding, and forwards the resulting
 * receipts to the server. A lazily created shared instance holds the Google helper, the type of
 * the last purchase started and the Amazon subscription ids. A purchase starts in one of the
 * purchase...IfNetwork methods, which records the purchase type; the store result later comes back
 * through handleGooglePurchaseIntent or handleAmazonPurchaseResponse. That recorded type then
 * picks the cover or subscription server endpoint, so the purchase call must come before its
 * result handler. Restores either collect the Google receipts already owned or page through the
 * Amazon purchase history, sending each batch to the server and then asking for an account update.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InAppBillingHelper {

    private static final String LOG_TAG = InAppBillingHelper.class.getSimpleName();

    public static final String JSON_KEY_GOOGLE_PRODUCT_ID = "productId";

    /**
     * Shared instance built by getInstance; unbindServices sets it back to null, so the next
     * getInstance builds a new helper and runs billing setup again.
     */
    private static InAppBillingHelper mInstance;

    /**
     * Created only when the branding is not the Amazon store, so on Amazon builds it stays null
     * and every use of it is guarded by a store check or reached only on the Google path.
     */
    private GoogleIabHelper mGoogleIabHelper;

    private Context mContext;

    /**
     * Set by the purchase entry points and read later, when the store result or server response
     * arrives, to choose the cover or subscription endpoint and to label the success event.
     */
    private PurchaseType mType;

    /**
     * list of ids supported by amazon subscriptions
     */
    private List<String> mValidAmazonSubscriptionIds = new ArrayList<>();

    /**
     * Only stores the context; billing is not set up here, which is why getInstance calls
     * initInAppBilling right after constructing.
     */
    public InAppBillingHelper(Context context){
        mContext = context;
    }

    /**
     * Creation and setup happen once, but the Google connection check runs on every call, so a
     * dropped service connection is re-established the next time any caller asks for the instance.
     */
    public static InAppBillingHelper getInstance() {
        if (mInstance == null) {
            mInstance = new InAppBillingHelper(PMXApplication.getInstance());
            mInstance.initInAppBilling();
        }

        checkGoogleServiceConnection();

        return mInstance;
    }

    private static void checkGoogleServiceConnection() {
        // The Amazon check must come first: on Amazon builds the Google helper was never created
        // and would be null.
        if (!Branding.isAmazonAppStore() && !mInstance.mGoogleIabHelper.isServiceConnected()) {
            mInstance.mGoogleIabHelper.setUpServiceConnection();
        }
    }

    public void initInAppBilling() {
        if (Branding.isAmazonAppStore()) {
            initAmazonIab();
        } else {
            initGoogleIabHelper();
        }
    }

    private void initGoogleIabHelper() {
        mGoogleIabHelper = new GoogleIabHelper(mContext);
        mGoogleIabHelper.setUpServiceConnection();
    }

    /**
     * The observer is registered before the item data request so the response has a receiver; when
     * the database holds no Amazon product ids, no request is sent at all.
     */
    public void initAmazonIab() {
        PurchasingManager.registerObserver(new AmazonPurchaseObserver(mContext));

        Set<String> productIdSet = DatabaseHelper.getAllAmazonProductIds();
        if (!Utils.isCollectionEmpty(productIdSet)) {
            PurchasingManager.initiateItemDataRequest(productIdSet);
        }
    }

    public void purchaseCoverIfNetwork(final Cover cover, final Activity activity) {
        // The type is recorded before the network check, so it changes even when the purchase is
        // abandoned for lack of a connection.
        mType = PurchaseType.COVER;

        if (NetworkHelper.isNetworkAvailable()) {
            purchaseCover(cover, activity);
        } else {
            showToast(R.string.toast_no_internet_connection);
        }
    }

    private void purchaseCover(Cover cover, Activity activity) {
        // Amazon branding always wins; otherwise the chooser dialog appears only while no method
        // has been saved and the branding flag enables PayPal, and in every other case the saved
        // method decides.
        if (Branding.isAmazonAppStore()) {
            purchaseCoverFromAmazon(cover);
        } else if (!PreferencesHelper.isPaymentMethodChosen() && Branding.getBoolean("paypal_enabled")) {
            openChoosePaymentMethodDialog(cover, activity);
        } else {
            purchaseCoverByPaymentMethod(cover, activity);
        }
    }

    private void purchaseCoverByPaymentMethod(Cover cover, Activity activity) {
        // The saved method is compared with the localized PayPal label; any other value, including
        // the Google label, goes to Google.
        if (PreferencesHelper.getPaymentMethod().equals(activity.getString(R.string.payment_method_paypal))) {
            purchaseCoverFromPaypal(cover, activity);
        } else {
            purchaseCoverFromGoogle(cover, activity);
        }
    }

    private void openChoosePaymentMethodDialog(final Cover cover, final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.choose_payment_message)
                .setTitle(R.string.choose_payment_title);
        // Saving the choice before purchasing marks the method as chosen, so later cover purchases
        // skip this dialog and go through purchaseCoverByPaymentMethod.
        builder.setPositiveButton(R.string.payment_method_paypal, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setPreferences(activity.getString(R.string.payment_method_paypal));
                purchaseCoverFromPaypal(cover, activity);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.payment_method_google, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setPreferences(activity.getString(R.string.payment_method_google));
                purchaseCoverFromGoogle(cover, activity);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void setPreferences(String methodString) {
        PreferencesHelper.setPaymentMethodByString(methodString);
        PreferencesHelper.setPaymentMethodChosen(true);
    }

    private void purchaseCoverFromAmazon(Cover cover) {
        // A null or empty Amazon id only shows a toast; no purchase request is sent.
        if (TextUtils.isEmpty(cover.mAmazonProductId)) {
            showToast(R.string.toast_product_invalid);
        } else {
            PurchasingManager.initiatePurchaseRequest(cover.mAmazonProductId);
        }
    }

    private void showToast(int messageId) {
        Toaster.toastShort(messageId);
    }

    private void purchaseCoverFromGoogle(Cover cover, Activity activity) {
        if (TextUtils.isEmpty(cover.mGoogleProductId)) {
            showToast(R.string.toast_product_invalid);
        } else if (!mGoogleIabHelper.isReady()) {
            showToast(R.string.toast_no_iab_support);
        } else {
            mGoogleIabHelper.purchaseCover(activity, cover.mGoogleProductId);
        }
    }

    private void purchaseCoverFromPaypal(Cover cover, Activity activity) {
        // not supported yet
    }

    public void purchaseSubscriptionIfNetwork(SubscriptionType subscriptionType, Activity activity) {
        mType = PurchaseType.SUBSCRIPTION;

        if (NetworkHelper.isNetworkAvailable()) {
            purchaseSubscription(subscriptionType, activity);
        } else {
            showToast(R.string.toast_no_internet_connection);
        }
    }

    private void purchaseSubscription(SubscriptionType subscriptionType, Activity activity) {
        if (Branding.isAmazonAppStore()) {
            purchaseSubscriptionFromAmazon(subscriptionType);
        } else {
            purchaseSubscriptionFromGoogle(subscriptionType, activity);
        }
    }

    /**
     * Unlike covers, subscriptions have no payment method choice: only Amazon or Google is used.
     */
    private void purchaseSubscriptionFromAmazon(SubscriptionType subscriptionType) {
        if (TextUtils.isEmpty(subscriptionType.mAmazonProductId)) {
            showToast(R.string.toast_product_invalid);
        } else {
            PurchasingManager.initiatePurchaseRequest(subscriptionType.mAmazonProductId);
        }
    }

    private void purchaseSubscriptionFromGoogle(SubscriptionType subscriptionType, Activity activity) {
        if (TextUtils.isEmpty(subscriptionType.mGoogleProductId)) {
            showToast(R.string.toast_product_invalid);
        } else if (!mGoogleIabHelper.isReady()) {
            showToast(R.string.toast_no_iab_support);
        } else {
            mGoogleIabHelper.purchaseSubscription(activity, subscriptionType.mGoogleProductId);
        }
    }

    public void unbindServices() {
        // The shared reference is cleared first, but this object still unbinds its own Google
        // helper, so callers holding it keep a disconnected helper until they call getInstance
        // again.
        mInstance = null;
        if (!Branding.isAmazonAppStore()) {
            mGoogleIabHelper.unbindServiceConnection();
        }
    }

    public void handleGooglePurchaseIntent(int requestCode, int resultCode, Intent data) throws ApiNotInitializedException {
        // Requires Google store branding explicitly, which is a separate check from not being the
        // Amazon store, as well as a valid result intent.
        if (Branding.isGoogleAppStore() && isValidPurchaseIntent(requestCode, resultCode, data)) {
            sendGoogleReceiptToServer(mGoogleIabHelper.getPurchaseReceipt(data));
        }
    }

    private boolean isValidPurchaseIntent(int requestCode, int resultCode, Intent data) {
        // Order matters for the short circuit: a cancelled or failed result returns false before
        // the helper is touched, and the null check guards the delegated intent validation.
        return resultCode == Activity.RESULT_OK &&
                mGoogleIabHelper != null && mGoogleIabHelper.isValidPurchaseIntent(requestCode, data);
    }

    private void sendGoogleReceiptToServer(final String receipt) throws ApiNotInitializedException {
		// Any type other than COVER, including null when no purchase was started, is sent as a
		// subscription receipt.
		if (mType == PurchaseType.COVER) {
			ServerHelper.sendGoogleCoverReceiptToServer(receipt, createRequestListener(receipt));

		} else {
			ServerHelper.sendGoogleSubscriptionReceiptToServer(receipt, createRequestListener(receipt));
		}
    }

	/**
	 * The same receipt string sent to the server is carried in the success event, so subscribers
	 * get the exact payload that was accepted.
	 */
	private RequestListener<BufferedReader> createRequestListener(final String receipt) {
	return new RequestListener<BufferedReader>() {

			@Override
			public void onResponse(BufferedReader response2, int statusCode) {
			// The type is read when the response arrives, not when the request was sent, so a
			// purchase started in between would change the type reported here.
			EventBusProvider.getInstance().post(new PurchaseSuccessEvent(mType, receipt));
				// After a successful purchase the account is refreshed from the server; the
				// outcome of that refresh is only logged.
				AccountHelper.sendUpdateAccountRequest(createAccountListener());
				Log.i(LOG_TAG, ":: onResponse :: purchase was successful");
			}

			@Override
			public void onResponseFailed(Exception ex) {
				// The failure event carries no details; the exception reaches only the log.
				EventBusProvider.getInstance().post(new PurchaseFailedEvent());
				Log.e(LOG_TAG, ":: onResponseFailed :: purchase failed", ex);
			}
		};
	}

	private AccountCreationListener createAccountListener() {
		return new AccountCreationListener() {
			@Override
			public void onAccountCreatedOrUpdated() {
                DebugLogger.w(" :: onAccountCreatedOrUpdated :: Account updated");
			}

			@Override
			public void onAccountCreationFailed() {
                DebugLogger.w(" :: onAccountCreatedOrUpdated :: Account update failed");
			}
        };
    }

    public void handleAmazonPurchaseResponse(PurchaseResponse response) {
        try {
            // An uninitialized server API is shown as a toast here, whereas the Google path throws
            // the same exception to its caller.
            sendAmazonPurchaseResponseToServer(GsonHelper.parseAmazonPurchaseResponseToJson(response));
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void sendAmazonPurchaseResponseToServer(String purchaseJson) throws ApiNotInitializedException {
        if (mType == PurchaseType.COVER) {
            ServerHelper.sendAmazonCoverPurchaseResponseToServer(purchaseJson, createRequestListener(purchaseJson));
        } else {
            ServerHelper.sendAmazonSubscriptionPurchaseResponseToServer(purchaseJson, createRequestListener(purchaseJson));
        }
    }

    /**
     * Returns an empty list while the helper is not ready; otherwise cover receipts come first,
     * followed by subscription receipts.
     */
    public List<GoogleReceipt> getGooglePurchaseReceipts() {
        List<GoogleReceipt> receipt = new ArrayList<>();
        if (mGoogleIabHelper.isReady()) {
            List<String> purchasedCoversData = mGoogleIabHelper.getPurchasedCoversData();
            List<String> purchasedSubscriptionsData = mGoogleIabHelper.getPurchasedSubscriptionsData();

            receipt.addAll(getGooglePurchaseReceipts(purchasedCoversData));
            receipt.addAll(getGooglePurchaseReceipts(purchasedSubscriptionsData));
        }
        return receipt;
    }

    private ArrayList<GoogleReceipt> getGooglePurchaseReceipts(List<String> purchasesData) {
        GoogleReceipt receipt;
        ArrayList<GoogleReceipt> googleReceipts = new ArrayList<>();
        // Each raw purchase JSON string becomes one receipt, in the same order as the input list.
        for (int i = 0; i < purchasesData.size(); i++) {
            String receiptJson = purchasesData.get(i);
            receipt = GsonHelper.parseGoogleReceiptFromJson(receiptJson);

            googleReceipts.add(receipt);
        }
        return googleReceipts;
    }

    public List<String> getValidSubscriptionIds(List<SubscriptionType> subscriptionTypes) {
        // On Amazon the argument is ignored and the stored id list itself is returned, filled by
        // setAvailableAmazonSubscriptionIds; on Google the store is queried on each call.
        return Branding.isAmazonAppStore() ? mValidAmazonSubscriptionIds
                : getValidGoogleSubscriptionIds(subscriptionTypes);
    }

    private List<String> getValidGoogleSubscriptionIds(List<SubscriptionType> subscriptionTypes) {
        List<String> subscriptionDetails = mGoogleIabHelper.getSubscriptionDetails(getGoogleProductIdsOfSubscriptionTypes(subscriptionTypes));
        return getGoogleSubscriptionIdsOfSubscriptionDetails(subscriptionDetails);
    }

    private ArrayList<String> getGoogleProductIdsOfSubscriptionTypes(List<SubscriptionType> subscriptionTypes) {
        ArrayList<String> productIds = new ArrayList<>();
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            // Types without a Google id are skipped, so only non-empty ids go to the detail query.
            if (!TextUtils.isEmpty(subscriptionType.mGoogleProductId)) {
                productIds.add(subscriptionType.mGoogleProductId);
            }
        }
        return productIds;
    }

    private List<String> getGoogleSubscriptionIdsOfSubscriptionDetails(List<String> subscriptionDetails) {
        List<String> productIds = new ArrayList<>();
        for (String subscriptionDetail : subscriptionDetails) {
            final JsonParser parser = new JsonParser();
            // Each detail string must be a JSON object; only its productId member is read.
            final JsonElement productId = parser.parse(subscriptionDetail).getAsJsonObject().get(JSON_KEY_GOOGLE_PRODUCT_ID);
            // toString yields the JSON form with quotes, so a detail {"productId":"sub_month"}
            // gives "sub_month" in quotes, and removing the quote characters leaves sub_month.
            productIds.add(productId.toString().replace("\"", ""));
        }
        return productIds;
    }

    /**
     * Only items whose type is SUBSCRIPTION are kept, using the map key as the id; the list is not
     * cleared, so each response appends to what earlier ones added.
     */
    public void setAvailableAmazonSubscriptionIds(ItemDataResponse itemDataResponse) {
        final Map<String, Item> itemData = itemDataResponse.getItemData();

        for (Map.Entry<String, Item> entry : itemData.entrySet()) {
            final Item item = entry.getValue();
            if (item.getItemType() == Item.ItemType.SUBSCRIPTION) {
                mValidAmazonSubscriptionIds.add(entry.getKey());
            }
        }
    }

    public void handleRestorePurchases() {
        if (Branding.isAmazonAppStore()) {
            handleRestorePurchasesForAmazon();
        } else {
            handleRestorePurchasesForGoogle();
        }
    }

    private void handleRestorePurchasesForAmazon() {
        // Starting from the beginning offset asks for the whole purchase history; later pages are
        // requested in handleAmazonRestoreRequest.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    private void handleRestorePurchasesForGoogle() {
        List<GoogleReceipt> receipts = getGooglePurchaseReceipts();
        // With no owned receipts the user gets a toast and no server request is sent.
        if (receipts.size() > 0) {
            final String receiptsJson = GsonHelper.parsePurchaseReceiptsToJson(new ArrayList<>(receipts));
            trySendRestoreRequest(receiptsJson);
        } else {
            Toaster.toastLong(R.string.toast_nothing_to_restore);
        }
    }

    /**
     * Shared by the Google restore and each Amazon restore page; an uninitialized server API
     * becomes a toast instead of an exception.
     */
    private void trySendRestoreRequest(String receiptsJson) {
        try {
            sendRestoreRequest(receiptsJson);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void sendRestoreRequest(String receiptsJson) throws ApiNotInitializedException {
        if (Branding.isAmazonAppStore()) {
            ServerHelper.sendAmazonRestoreRequest(receiptsJson, createRestoreRequestListener());
        } else {
            ServerHelper.sendGoogleRestoreRequest(receiptsJson, createRestoreRequestListener());
        }
    }

    /**
     * Each page is sent to the server as its own restore request before the next page is asked
     * for, so a long history leads to several requests and several finish toasts.
     */
    public void handleAmazonRestoreRequest(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        sendAmazonRestoreRequest(purchaseUpdatesResponse);
        initiatePurchaseUpdateIfIsMore(purchaseUpdatesResponse);
    }

    private void sendAmazonRestoreRequest(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        final String receiptsJson = GsonHelper.parseAmazonPurchaseUpdatesResponseToJson(purchaseUpdatesResponse);
        trySendRestoreRequest(receiptsJson);
    }

    private void initiatePurchaseUpdateIfIsMore(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // The offset from this response continues the history where this page ended; once isMore
        // is false the paging stops.
        if (purchaseUpdatesResponse.isMore()) {
            PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
        }
    }

    private RequestListener<BufferedReader> createRestoreRequestListener() {
        return new RequestListener<BufferedReader>() {
            @Override
            public void onResponse(BufferedReader response2, int statusCode) {
                // After a restore succeeds, the account is refreshed so restored purchases can
                // show up.
                Toaster.toastLong(R.string.toast_restore_finished);
                AccountHelper.sendUpdateAccountRequest(createAccountListener());
            }

            @Override
            public void onResponseFailed(Exception ex) {
                Toaster.toastLong(R.string.toast_restore_failed, ex.getMessage());
            }
        };
    }

}
