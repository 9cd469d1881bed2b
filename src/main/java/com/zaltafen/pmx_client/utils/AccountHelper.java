/*
 * Creates or updates the server account for this device and stores the user that is returned. With
 * a current auth token it sends an update; otherwise it tries to reuse an old token for an update,
 * and falls back to creating a new account if no old token exists or that update fails. Every path
 * ends in exactly one AccountCreationListener call on the branch taken, except the old-token
 * update failure, which reports failure and then also starts a create request.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.RequestListener;

import org.apache.http.HttpStatus;

import java.io.BufferedReader;

public class AccountHelper {

    private static final String LOG_TAG = AccountHelper.class.getSimpleName();

    /**
     * An empty or null current token means the device is not registered under the current token
     * yet.
     */
    public static void handleCreateAccountRequest(Context context, AccountCreationListener listener) {
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
            sendCreateOrUpdateAccountRequest(context, listener);
        } else {
            sendUpdateAccountRequest(listener);
        }
    }

    /**
     * The old token is set on ServerHelper first, so the following update request is sent under
     * that account.
     */
    private static void sendCreateOrUpdateAccountRequest(Context context, AccountCreationListener listener) {
        try {
            final String oldAuthToken = PreferencesHelper.getOldAuthTokenIfAvailable(context);
            ServerHelper.setAuthToken(oldAuthToken);
            sendUpdateOldAccountRequest(listener);
        } catch (OldAuthTokenNotAvailableException e) {
            sendCreateAccountRequest(listener);
        }
    }

    /**
     * Passes isUpdate true, so a failed response triggers sendCreateAccountRequest as a fallback.
     */
    private static void sendUpdateOldAccountRequest(AccountCreationListener listener) {
        ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(), createAccountRequestListener(true, listener));
    }

    public static void sendUpdateAccountRequest(AccountCreationListener listener) {
        ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(), createUpdateAccountRequestListener(listener));
    }

    private static void sendCreateAccountRequest(AccountCreationListener listener) {
        ServerHelper.sendCreateAccountRequest(new DeviceInformation().toJsonString(), createAccountRequestListener(false, listener));
    }

    /**
     * isUpdate chooses whether a failure falls back to creating a new account. With false, the
     * creation request gets no second attempt.
     */
    private static RequestListener<BufferedReader> createAccountRequestListener(final boolean isUpdate, final AccountCreationListener listener) {
        return new RequestListener<BufferedReader>() {
            @Override
            public void onResponse(BufferedReader responseReader, int statusCode) {
                persistAccountInformationIfNeeded(responseReader, statusCode, listener, this);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                handleFail(R.string.toast_initial_fail, listener);
                // The listener is told about the failure before the fallback create runs, so it
                // may also receive onAccountCreatedOrUpdated afterwards.
                createAccountIfUpdateFailed();
            }

            private void createAccountIfUpdateFailed() {
                if (isUpdate) {
                    sendCreateAccountRequest(listener);
                }
            }
        };
    }

    private static RequestListener<BufferedReader> createUpdateAccountRequestListener(final AccountCreationListener listener) {
        return new RequestListener<BufferedReader>() {
            @Override
            public void onResponse(BufferedReader responseReader, int statusCode) {
                persistAccountInformationIfNeeded(responseReader, statusCode, listener, this);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                handleFail(R.string.toast_initial_fail, listener);
            }
        };
    }

    /**
     * requestListener is the calling listener, so a non-2xx status runs that listener's own
     * failure path, including the create fallback.
     */
    private static void persistAccountInformationIfNeeded(BufferedReader responseReader, int statusCode, AccountCreationListener listener, RequestListener<BufferedReader> requestListener) {
        // Only 200 and 201 persist; any other status is handled as a failed request, so a rejected
        // update of an old account still falls back to creation.
        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
            persistAccountInformation(responseReader, listener);
        } else {
            requestListener.onResponseFailed(new StatusCodeException(String.valueOf(statusCode), ""));
        }
    }

    /**
     * Shows a long toast and then notifies the listener. listener must not be null.
     */
    private static void handleFail(int messageResId, AccountCreationListener listener) {
        Toaster.toastLong(messageResId);
        listener.onAccountCreationFailed();
    }

    private static void persistAccountInformation(BufferedReader responseReader, AccountCreationListener listener) {
        tryPersistUser(responseReader, listener);
    }

    /**
     * Any exception, from parsing or from storing, is reported as a creation failure, and
     * onAccountCreatedOrUpdated is skipped.
     */
    private static void tryPersistUser(BufferedReader responseReader, AccountCreationListener listener) {
        try {
            persistUser(GsonHelper.parseUserFromReader(responseReader));
            listener.onAccountCreatedOrUpdated();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistUser ::", e);
            handleFail(R.string.toast_initial_fail, listener);
        }
    }

    /**
     * The user is stored synchronously on the calling thread before the login preferences are
     * written.
     */
    private static void persistUser(User user) throws Exception {
        new PersistUserCallable(user).call();
        loginInUserIfNecessary(user);
    }

    /**
     * Anonymous users are stored without being marked logged in and without their email being
     * saved.
     */
    private static void loginInUserIfNecessary(User user) {
        if (! user.mIsAnonym) {
            PreferencesHelper.setUserIsLoggedIn(true);
            PreferencesHelper.setUserEmail(user.mEmail);
        }
    }
}
