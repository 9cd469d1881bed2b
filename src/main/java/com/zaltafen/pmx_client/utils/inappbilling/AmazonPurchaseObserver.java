/*
 * Receives callbacks from the Amazon in-app purchasing SDK and routes them. When the SDK becomes
 * available, it starts a user-id request. Item data, successful purchases and purchase updates are
 * passed to the shared InAppBillingHelper singleton. Null responses and rejected purchase statuses
 * show a long toast. The observer keeps no state of its own.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Toaster;

public class AmazonPurchaseObserver extends BasePurchasingObserver {

  public AmazonPurchaseObserver(Context context) {
    super(context);
  }

  @Override
  public void onSdkAvailable(boolean isSandboxMode) {
    // The request starts only once the SDK reports that it is ready, and its result is delivered
    // to onGetUserIdResponse.
    PurchasingManager.initiateGetUserIdRequest();
  }

  @Override
  public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {

  }

  @Override
  public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    // The whole item-data response is forwarded to the helper without being inspected here.
    InAppBillingHelper.getInstance().setAvailableAmazonSubscriptionIds(itemDataResponse);
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    // A null purchase response gets the same invalid-product toast as an INVALID_SKU status.
    if (purchaseResponse == null) {
      Toaster.toastLong(R.string.toast_product_invalid);
    } else {
      handleAmazonPurchaseResponse(purchaseResponse);
    }
  }

  private void handleAmazonPurchaseResponse(PurchaseResponse response) {
    PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
    // Only SUCCESSFUL reaches the helper; any status other than the three checked here gets
    // neither a toast nor a helper call.
    if (status.equals(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)) {
      InAppBillingHelper.getInstance().handleAmazonPurchaseResponse(response);
    } else if (status.equals(PurchaseResponse.PurchaseRequestStatus.INVALID_SKU)) {
      Toaster.toastLong(R.string.toast_product_invalid);
    } else if (status.equals(PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED)) {
      Toaster.toastLong(R.string.toast_product_already_purchased);
    }
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    // A null update response is reported as a failed restore, and anything else goes to the
    // helper's restore handling.
    if (purchaseUpdatesResponse == null) {
      Toaster.toastLong(R.string.toast_restore_failed);
    } else {
      InAppBillingHelper.getInstance().handleAmazonRestoreRequest(purchaseUpdatesResponse);
    }
  }
}
