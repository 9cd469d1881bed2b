/*
 * Stores a signed-in user's session data and server links on the device. call() first writes the
 * user's auth token to both PreferencesHelper and ServerHelper and saves the public user id. It
 * then hands the user's Google and Amazon subscription lists to their own persistence callables.
 * Last, it copies each API link from the user into the stored ApiUrls and saves them back. Each
 * subscription step and each link step catches its own failure and only logs it, so one missing
 * link or failed subscription write does not stop the steps after it.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.concurrent.Callable;

public class PersistUserCallable implements Callable<Void> {

    private static final String LOG_TAG = PersistUserCallable.class.getSimpleName();

    /**
     * The user whose token, id, subscriptions and links are written; a null user makes call()
     * throw a NullPointerException at its first line.
     */
    private final User mUser;

    public PersistUserCallable(User user) {
        mUser = user;
    }

    @Override
    public Void call() throws Exception {
        // The token is written before any other step, so a later failure still leaves both the
        // stored token and the ServerHelper token set.
        PreferencesHelper.setAuthToken(mUser.mAuthToken);
        ServerHelper.setAuthToken(mUser.mAuthToken);
        PreferencesHelper.setPublicUserId(mUser.mPublicId);

        // Both subscription steps run before the links are saved; a failure in either, including
        // one while reading the lists from the user's JSON, is logged and the next step still
        // runs.
        tryPersistGoogleSubscriptions();
        tryPersistAmazonSubscriptions();
        persistUserLinks();

        return null;
    }

    private void tryPersistGoogleSubscriptions() {
        try {
            new PersistGoogleSubscriptionsCallable(mUser.getGoogleSubscriptionsFromJson()).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistGoogleSubscriptions ::" + e, e);
        }
    }

    private void tryPersistAmazonSubscriptions() {
        try {
            new PersistAmazonSubscriptionsCallable(mUser.getAmazonSubscriptionsFromJson()).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistAmazonSubscriptions ::" + e, e);
        }
    }

    private void persistUserLinks() {
        // Starts from the currently stored ApiUrls rather than a new object, so any link the user
        // lacks keeps its earlier stored value instead of being cleared.
        ApiUrls apiUrls = PreferencesHelper.getApiUrls();

        trySetGooglePurchaseUrl(apiUrls);
        trySetGoogleSubscriptionUrl(apiUrls);
        trySetAmazonPurchaseUrl(apiUrls);
        trySetAmazonSubscriptionUrl(apiUrls);
        trySetGoogleRestoreUrl(apiUrls);
        trySetAmazonRestoreUrl(apiUrls);
        trySetLoginUrl(apiUrls);
        trySetLogoutUrl(apiUrls);
        trySetRegisterUrl(apiUrls);
        trySetGCMRegisterIdUrl(apiUrls);

        // The links are written back once, after all ten setters have run, so links that were
        // found are saved even when others were missing.
        PreferencesHelper.setApiUrls(apiUrls);
    }

    /**
     * Every trySet method follows this pattern: only LinkNotInJsonException is caught, and only
     * its message is logged, with no stack trace. The field keeps its old value. Any other
     * exception thrown by a getter passes out of persistUserLinks and out of call().
     */
    private void trySetGooglePurchaseUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mGooglePurchasesUrl = mUser.getGooglePurchasesUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetGooglePurchaseUrl ::" + e.getMessage());
        }
    }

    private void trySetGoogleSubscriptionUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mGoogleSubscriptionsUrl = mUser.getGoogleSubscriptionUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetGoogleSubscriptionUrl ::" + e.getMessage());
        }
    }

    private void trySetAmazonPurchaseUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mAmazonPurchasesUrl = mUser.getAmazonPurchasesUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetAmazonPurchaseUrl ::" + e.getMessage());
        }
    }

    private void trySetAmazonSubscriptionUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mAmazonSubscriptionsUrl = mUser.getAmazonSubscriptionUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetAmazonSubscriptionUrl ::" + e.getMessage());
        }
    }

    private void trySetGoogleRestoreUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mGoogleRestoreUrl = mUser.getGoogleRestoreUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetGoogleRestoreUrl ::" + e.getMessage());
        }
    }

    private void trySetAmazonRestoreUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mAmazonRestoreUrl = mUser.getAmazonRestoreUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetAmazonRestoreUrl ::" + e.getMessage());
        }
    }

    private void trySetLoginUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mLoginUrl = mUser.getLoginUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetLoginUrl ::" + e.getMessage());
        }
    }

    private void trySetLogoutUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mLogoutUrl = mUser.getLogoutUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetLogoutUrl ::" + e.getMessage());
        }
    }

    private void trySetRegisterUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mRegisterUrl = mUser.getRegisterUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetRegisterUrl ::" + e.getMessage());
        }
    }

    private void trySetGCMRegisterIdUrl(ApiUrls apiUrls) {
        try {
            apiUrls.mGCMRegisterIdUrl = mUser.getGCMRegisterIdUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetGCMRegisterIdUrl ::" + e.getMessage());
        }
    }

}
