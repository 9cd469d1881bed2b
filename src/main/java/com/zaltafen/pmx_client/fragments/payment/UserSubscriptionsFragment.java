/*
 * Lists the user's stored subscriptions, one inflated row each, and lets eligible ones be
 * cancelled through the server. onCreateView first loads the valid in-app billing product ids and
 * then fills the table, because each row's cancel decision checks those ids. A row shows either a
 * status text or a cancel button. The button opens a confirm dialog, switches to a disabled
 * waiting state and posts to the subscription's cancellation URL. It then shows the cancelled
 * state, or on failure returns to cancellable with a toast.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;
import java.io.InvalidObjectException;
import java.util.Date;
import java.util.List;

public class UserSubscriptionsFragment extends BaseFragment  {

    private static final String LOG_TAG = UserSubscriptionsFragment.class
            .getSimpleName();
    /**
     * Bottom gap between rows in density-independent pixels, converted to pixels in
     * setMarginToRow.
     */
    public static final int ROW_BOTTOM_MARGIN = 20;

    private LayoutInflater mInflater;
    /**
     * Product ids that InAppBillingHelper reports as valid among all stored subscription types;
     * read by isValidGoogleSubscription.
     */
    private List<String> mSubscriptionIds;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.user_subscriptions_fragment_layout, container, false);
        mInflater = inflater;
        // Runs before initViews because building the rows needs mSubscriptionIds.
        initSubscriptionIds();
        initViews(view);
        return view;
    }

    private void initSubscriptionIds() {
        final List<SubscriptionType> allSubscriptions = DatabaseHelper.getSubscriptionTypes();
        mSubscriptionIds = InAppBillingHelper.getInstance().getValidSubscriptionIds(allSubscriptions);
    }

    private void initViews(View view) {
        addUserSubscriptionRows(view);
    }

    private void addUserSubscriptionRows(View view) {
        final ViewGroup subscriptionTable = (ViewGroup) view.findViewById(R.id.user_subscriptions_container);
        final List<Subscription> subscriptions = DatabaseHelper.getUserSubscriptions();
        hideFakeView(subscriptions.size(), view);
        for (Subscription subscription : subscriptions) {
            tryAddSubscriptionRowToTable(subscriptionTable, subscription);
        }
    }

    private void hideFakeView(int subscriptionsSize, View view) {
        final View fakeView = view.findViewById(R.id.user_subscription_fake_view);
        // The placeholder is visible only when there are no subscriptions, e.g. size 0 shows it
        // and size 3 hides it.
        final int visibility = subscriptionsSize > 0 ? View.GONE : View.VISIBLE;
        fakeView.setVisibility(visibility);
    }

    private void tryAddSubscriptionRowToTable(ViewGroup subscriptionTable, Subscription subscription) {
        // A subscription whose type can't be found is logged and skipped, so the remaining rows
        // are still added.
        try {
            addSubscriptionRowToTable(subscriptionTable, subscription);
        } catch (SubscriptionTypeNotFoundException e) {
            Log.e(LOG_TAG, ":: tryAddSubscriptionRowToTable ::" + e, e);
        }
    }

    private void addSubscriptionRowToTable(ViewGroup subscriptionTable, Subscription subscription) throws SubscriptionTypeNotFoundException {
        // Looked up first, so a missing type throws before any row is inflated or added to the
        // table.
        final SubscriptionType subscriptionType = DatabaseHelper.getSubscriptionType(subscription.mSubscriptionTypeId);
        // Inflated without a parent, so the root layout params from the XML are not applied;
        // setMarginToRow supplies table params instead.
        final View subscriptionRow = mInflater.inflate(R.layout.user_subscription_row, null);

        final TextView title = (TextView) subscriptionRow.findViewById(R.id.user_subscription_row_title);
        final TextView expirationDate = (TextView) subscriptionRow.findViewById(R.id.user_subscription_row_expiration_date);
        title.setText(subscriptionType.mTitle);
        expirationDate.setText(getString(R.string.expires_to, getFormattedDate(subscription.mTo)));
        setMarginToRow(subscriptionRow);

        handleDisplayCancelButton(subscription, subscriptionRow, subscriptionType.mGoogleProductId);

        subscriptionTable.addView(subscriptionRow);
    }

    private void setMarginToRow(View row) {
        // Converts dp to pixels and truncates, e.g. 20 at density 1.5 gives 30 px and at density
        // 2.625 gives 52 px.
        final int margin = (int) (ROW_BOTTOM_MARGIN * PMXApplication.getDisplayMetrics().density);
        final TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, margin);
        row.setLayoutParams(lp);
    }

    private void handleDisplayCancelButton(Subscription subscription, View subscriptionRow, String googleProductId) {
        // Any one of three conditions gives the read-only status text: an Amazon store build, a
        // product id not in mSubscriptionIds, or an empty cancellation URL. The cancel button is
        // offered only when all three checks pass.
        if (Branding.isAmazonAppStore()
                || !isValidGoogleSubscription(googleProductId)
                || TextUtils.isEmpty(subscription.mCancellationUrl)) {
            initStateTextView(subscription, subscriptionRow);
        } else {
            initCancelButton(subscription, subscriptionRow);
        }
    }

    private boolean isValidGoogleSubscription(String googleProductId) {
        return mSubscriptionIds.contains(googleProductId);
    }

    /*
    Shown instead of the cancel button when the subscription can't be cancelled from the app
     */
    private void initStateTextView(Subscription subscription, View subscriptionLine) {
        final TextView textView = (TextView) subscriptionLine
                .findViewById(R.id.activity_settings_subscription_state_text_view);
        textView.setVisibility(View.VISIBLE);
        // A cancelled subscription reads as expiring; any other reads as valid.
        textView.setText(getString(subscription.mIsCancelled ? R.string.subscription_expires : R.string.subscription_valid));
    }

    private void initCancelButton(Subscription subscription, View subscriptionLine) {
        final Button cancelButton = (Button) subscriptionLine
                .findViewById(R.id.user_subscription_row_cancel_button);
        cancelButton.setVisibility(View.VISIBLE);
        // An already cancelled subscription gets a disabled button and no click listener.
        if (subscription.mIsCancelled) {
            setCancelButtonToCanceled(cancelButton);
        } else {
            setSubscriptionCancelListener(subscription, cancelButton);
        }
    }

    private void setSubscriptionCancelListener(final Subscription subscription, final Button cancelButton) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCancellationDialog(subscription, cancelButton);
            }
        });
    }

    private void showCancellationDialog(final Subscription subscription, final Button cancelButton) {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; the negative button leaves the cancel button
                // unchanged.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Disabled before the request goes out, so a second tap can't send another
                    // cancellation while the first is pending.
                    setCancelButtonToPending(cancelButton);
                    sendCancellationRequest(subscription, cancelButton);
                }
            }
        };
        DialogHelper.showAlertDialog(mContext, R.string.alert_dialog_cancel_subscription_title,
                R.string.alert_dialog_cancel_subscription_message, R.string.ok,
                R.string.cancel, dialogClickListener);
    }

    private void sendCancellationRequest(Subscription subscription, final Button cancelButton) {
        ServerHelper.sendSimplePostRequest(subscription.mCancellationUrl,
                createCancelRequestListener(cancelButton));
    }

    private void setCancelButtonToPending(Button cancelButton) {
        cancelButton.setText(getString(R.string.please_wait));
        cancelButton.setEnabled(false);
    }

    private RequestListener<BufferedReader> createCancelRequestListener(final Button cancelButton) {
        return new RequestListener<BufferedReader>() {

            @Override
            public void onResponse(BufferedReader responseReader, int statusCode) {
                // Any response, whatever its status code, marks the button as cancelled.
                setCancelButtonToCanceled(cancelButton);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                // Restores the clickable state; the click listener set earlier is still attached,
                // so the user can retry.
                setCancelButtonToCancable(cancelButton);
                toastLong(R.string.toast_subscription_cancel_failed);
            }
        };
    }

    private void setCancelButtonToCanceled(Button cancelButton) {
        cancelButton.setText(getString(R.string.subscription_canceled));
        cancelButton.setTextColor(getResources().getColor(R.color.grey));
        cancelButton.setEnabled(false);
    }

    private void setCancelButtonToCancable(Button cancelButton) {
        cancelButton.setText(getString(R.string.cancel_subscription_button));
        cancelButton.setTextColor(getResources().getColor(R.color.text_color_light));
        cancelButton.setEnabled(true);
    }

    private String getFormattedDate(Date date) {
        String formattedDate;
        try {
            formattedDate = Utils.formatDate(date);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: getFormattedDate ::" + e.getMessage());
            // Fallback text used when formatting rejects the date, so the row is still shown.
            formattedDate = "n.a.";
        }
        return formattedDate;
    }
}
