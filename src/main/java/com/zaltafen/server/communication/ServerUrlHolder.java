/*
 * Holds the server addresses the app talks to as static state: a base server URL and an ApiUrls
 * table of named endpoints. The base URL has its locale placeholder filled in when it is set. The
 * account URL is derived from it by adding an "account" path segment and, optionally, an
 * original_user_token query parameter. Getters fail with BaseServerUrlException while the base URL
 * is unset or empty. Every ApiUrls getter fails with ApiNotInitializedException if no table was
 * set or the requested entry is null, so callers must set both pieces before requesting URLs.
 */
package com.zaltafen.server.communication;

import android.net.Uri;
import android.text.TextUtils;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.Locale;

public class ServerUrlHolder {

    private static final String ORIGINAL_USER_TOKEN = "original_user_token";
    private static final String ACCOUNT = "account";
    private static final String LOCALE_PLACEHOLDER = "%locale%";

    private static String mBaseServerUrl;
    private static ApiUrls mApiUrls;

    /**
     * Throws BaseServerUrlException if the base URL is unset. The result is the base URL with an
     * "account" path segment appended.
     */
    public static String getAccountUrl() throws BaseServerUrlException {
        Uri.Builder urlBuilder = getAccountUrlBuilder();
        return urlBuilder.build().toString();
    }

    /**
     * Uri.Builder percent-encodes the token, so a token containing "&" or "=" cannot break the
     * query.
     */
    public static String getAccountUrl(String oldAuthToken) throws BaseServerUrlException {
        Uri.Builder urlBuilder = getAccountUrlBuilder();
        urlBuilder.appendQueryParameter(ORIGINAL_USER_TOKEN, oldAuthToken);
        return urlBuilder.build().toString();
    }

    private static Uri.Builder getAccountUrlBuilder() throws BaseServerUrlException {
        Uri.Builder urlBuilder = Uri.parse(getBaseServerUrl()).buildUpon();
        urlBuilder.appendPath(ACCOUNT);
        return urlBuilder;
    }

    /**
     * Every "%locale%" is replaced with the current default language, e.g. "base/%locale%/api"
     * becomes "base/de/api" under a German locale. The language is fixed at set time, so a later
     * locale change is not reflected until this is called again.
     */
    public static void setBaseServerUrl(String baseServerUrl) throws BaseServerUrlException {
        if (TextUtils.isEmpty(baseServerUrl)) {
            // Null and empty input are both rejected, and the previously stored URL is kept
            // unchanged.
            throw new BaseServerUrlException();
        }
        mBaseServerUrl = baseServerUrl.replace(LOCALE_PLACEHOLDER, Locale.getDefault().getLanguage());
    }

    public static String getBaseServerUrl() throws BaseServerUrlException {
        if (TextUtils.isEmpty(mBaseServerUrl)) {
            throw new BaseServerUrlException();
        }
        return mBaseServerUrl;
    }

    /**
     * The value is stored before the check, so passing null clears any earlier table and then
     * throws.
     */
    public static void setApiUrls(ApiUrls apiUrls) throws ApiNotInitializedException {
        mApiUrls = apiUrls;
        checkIfApiUrlIsNull();
    }

    public static boolean isApiUrlsSet() {
        return mApiUrls != null;
    }

    /**
     * checkIfApiUrlIsNull must run before the field is read, or a null table would cause a
     * NullPointerException instead of ApiNotInitializedException. The same order holds in every
     * getter below.
     */
    public static String getRegistrationUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mRegisterUrl, "Registration Url is not available");
        return mApiUrls.mRegisterUrl;
    }

    public static String getLoginUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mLoginUrl, "Login Url is not available");
        return mApiUrls.mLoginUrl;
    }

    public static String getLogoutUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mLogoutUrl, "Logout Url is not available");
        return mApiUrls.mLogoutUrl;
    }

    public static String getGCMRegisterIdUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mGCMRegisterIdUrl, "GCM Registration Url is not available");
        return mApiUrls.mGCMRegisterIdUrl;
    }

    public static String getVoucherUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mVouchersUrl, "Voucher Url is not available");
        return mApiUrls.mVouchersUrl;
    }

    public static String getGoogleSubscriptionsUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mGoogleSubscriptionsUrl, "Google Subscription Url is not available");
        return mApiUrls.mGoogleSubscriptionsUrl;
    }

    public static String getGooglePurchaseUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mGooglePurchasesUrl, "Google Purchase Url is not available");
        return mApiUrls.mGooglePurchasesUrl;
    }

    public static String getAmazonSubscriptionsUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mAmazonSubscriptionsUrl, "Amazon Subsciptions Url is not available");
        return mApiUrls.mAmazonSubscriptionsUrl;
    }

    public static String getAmazonPurchaseUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mAmazonPurchasesUrl, "Amazon Purchase Url is not available");
        return mApiUrls.mAmazonPurchasesUrl;
    }

    public static String getGoogleRestoreUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mGoogleRestoreUrl, "Google restore Url is not available");
        return mApiUrls.mGoogleRestoreUrl;
    }

    public static String getAmazonRestoreUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mAmazonRestoreUrl, "Amazon restore Url is not available");
        return mApiUrls.mAmazonRestoreUrl;
    }

    public static String getSearchUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mSearchUrl, "Search Url is not available");
        return mApiUrls.mSearchUrl;
    }

    private static void checkIfApiUrlIsNull() throws ApiNotInitializedException {
        if (mApiUrls == null) {
            throw new ApiNotInitializedException("App is not initialised correctly");
        }
    }

    /**
     * Any null argument throws ApiNotInitializedException with the given message, so each getter
     * reports which endpoint is missing.
     */
    private static void checkIfNull(Object nullObject, String exceptionMessage) throws ApiNotInitializedException {
        if (nullObject == null) {
            throw new ApiNotInitializedException(exceptionMessage);
        }
    }
}
