/*
 * Static entry point for sending requests to the server. Call instantiate first: it sets up
 * ETagCache and the user-agent string, which the class holds in static fields alongside an auth
 * token. Each send method takes its URL from one of three places: ServerUrlHolder's ApiUrls
 * getters, the base-server or account URL, or the caller. It logs the URL through DebugLogger,
 * wraps a GET or POST request and the caller's listener in a RequestTask, and hands it to
 * Utils.executeBackgroundTask, with an optional body string. Results reach the caller only through
 * the RequestListener. The two edition requests keep their tasks in fields so callers can check
 * whether the same URL is already being fetched.
 */
package com.zaltafen.server.communication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.requests.GetRequest;
import com.zaltafen.server.communication.requests.GetRequestWithoutDefaultHeaders;
import com.zaltafen.server.communication.requests.PostRequest;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.server.communication.tools.RequestTask;
import com.zaltafen.server.communication.tools.Utils;

import java.io.BufferedReader;
import java.util.Locale;

public class ServerHelper {

    private static final String USER_AGENT_ENVIRONMENT_ANDROID = "Android";
    private static final String USER_AGENT_ENVIRONMENT_AMAZON = "Android-Amazon";

    /**
     * Holds only the most recently started edition-URL task; each new send replaces it.
     * isEditionUrlRequestRunning reads it.
     */
    private static RequestTask<String, BufferedReader> mEditionUrlRequestTask;
    /**
     * Holds only the most recently started edition-JSON task; each new send replaces it.
     * isEditionJsonRequestRunning reads it.
     */
    private static RequestTask<String, BufferedReader> mEditionJsonRequestTask;

    private static String mUserAgent;

    /**
     * Set and read only through the accessors below; this class does not attach it to any request
     * itself.
     */
    private static String mAuthToken;
    private static final String LOG_TAG = ServerHelper.class.getSimpleName();

    /**
     * Calling setAmazonSpecificUserAgent before this method has no lasting effect, because this
     * line overwrites the user agent with the plain Android variant.
     */
    public static void instantiate(Context context) {
        ETagCache.instantiate(context);
        mUserAgent = generateUserAgent(context, USER_AGENT_ENVIRONMENT_ANDROID);
    }

    /**
     * Builds "package versionName-versionCode (model, environment release, locale)". For example,
     * version 2.1 with code 21 on model ModelX running release 9 in en_US, using the Android
     * environment, gives "<package> 2.1-21 (ModelX, Android 9, en_US)".
     */
    private static String generateUserAgent(Context context, String environment) {
        StringBuilder userAgent = new StringBuilder();
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(), 0);
            // Every append runs only after getPackageInfo succeeds. On NameNotFoundException the
            // builder stays empty, so the method returns an empty string, not a partial one.
            userAgent.append(pInfo.packageName).append(" ").append(pInfo.versionName).append("-").append(pInfo.versionCode)
                    .append(" (").append(Build.MODEL).append(", ").append(environment).append(" ").append(Build.VERSION.RELEASE)
                    .append(", ").append(Locale.getDefault()).append(")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return userAgent.toString();
    }

    /**
     * Must run after instantiate, which would otherwise overwrite the Amazon variant with the
     * plain Android one.
     */
    public static void setAmazonSpecificUserAgent(Context context) {
        mUserAgent = generateUserAgent(context, USER_AGENT_ENVIRONMENT_AMAZON);
    }

    public static String getAuthToken() {
        return mAuthToken;
    }

    public static void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    public static String getUserAgent() {
        return mUserAgent;
    }

    public static void sendCreateAccountRequest(String accountJson, RequestListener<BufferedReader> requestListener) {
        // If the base URL is unset, tryGetAccountUrl logs the error and returns "". The request is
        // still built and dispatched with that empty URL; nothing is thrown to the caller.
        String accountUrl = tryGetAccountUrl();
        printUrlIfDebug("::sendCreateAccountRequest:: " + accountUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(accountUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, accountJson);
    }

    public static void sendUpdateAccountRequest(String accountId, RequestListener<BufferedReader> requestListener) {
        String accountUrl = tryGetAccountUrl();
        printUrlIfDebug("::sendUpdateAccountRequest:: " + accountUrl);
        // Unlike create, this uses a GET request, and accountId is passed to the task as its
        // parameter rather than being appended to the URL here.
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new GetRequest(accountUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, accountId);
    }

    public static void sendProfileRequest(RequestListener<BufferedReader> requestListener) {
        // The profile request goes to the base server URL itself, with no path added and no task
        // parameter.
        String profileUrl = tryGetBaseServerUrl();
        printUrlIfDebug("::sendProfileRequest:: " + profileUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new GetRequest(profileUrl), requestListener);
        Utils.executeBackgroundTask(requestTask);
    }

    /**
     * Converts BaseServerUrlException into a logged error and an empty-string result. Callers
     * therefore never see the exception.
     */
    private static String tryGetBaseServerUrl() {
        final String baseServerUrl;
        try {
            baseServerUrl = ServerUrlHolder.getBaseServerUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return "";
        }
        return baseServerUrl;
    }

    private static String tryGetAccountUrl() {
        final String accountUrl;
        try {
            accountUrl = ServerUrlHolder.getAccountUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return "";
        }
        return accountUrl;
    }

    public static void sendRegisterUserRequest(String validatedUserJson, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        // Like the other ApiUrls-based senders below, this throws ApiNotInitializedException
        // before any task is created when the URL table or this entry is missing.
        String registerUserUrl = ServerUrlHolder.getRegistrationUrl();
        printUrlIfDebug("::sendRegisterUserRequest:: " + registerUserUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(registerUserUrl), requestListener);
        // validatedUserJson is the task parameter, the body handed to the POST request.
        Utils.executeBackgroundTask(requestTask, validatedUserJson);
    }

    public static void sendLoginUserRequest(String validatedUserJson, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String loginUserUrl = ServerUrlHolder.getLoginUrl();
        printUrlIfDebug("::sendLoginUserRequest:: " + loginUserUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(loginUserUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, validatedUserJson);
    }

    public static void sendLogoutUserRequest(String deviceInfo, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String logoutUserUrl = ServerUrlHolder.getLogoutUrl();
        printUrlIfDebug("::sendLogoutUserRequest:: " + logoutUserUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(logoutUserUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, deviceInfo);
    }

    public static void sendGoogleRestoreRequest(String purchaseInfo, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String googleRestoreUrl = ServerUrlHolder.getGoogleRestoreUrl();
        printUrlIfDebug("::sendGoogleRestoreRequest:: " + googleRestoreUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(googleRestoreUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, purchaseInfo);
    }

    public static void sendAmazonRestoreRequest(String purchaseInfo, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String amazonRestoreUrl = ServerUrlHolder.getAmazonRestoreUrl();
        printUrlIfDebug("::sendAmazonRestoreRequest:: " + amazonRestoreUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(amazonRestoreUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, purchaseInfo);
    }

    public static void sendGCMRegistrationIdRequest(String deviceInfoJson, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String gcmRegisterIdUrl = ServerUrlHolder.getGCMRegisterIdUrl();
        printUrlIfDebug("::sendGCMRegistrationIdRequest:: " + gcmRegisterIdUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(gcmRegisterIdUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, deviceInfoJson);
    }

    public static void sendGoogleCoverReceiptToServer(String purchaseInfo, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String googlePurchaseProductsUrl = ServerUrlHolder.getGooglePurchaseUrl();
        printUrlIfDebug("::sendGoogleCoverReceiptToServer:: " + googlePurchaseProductsUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(googlePurchaseProductsUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, purchaseInfo);
    }

    public static void sendGoogleSubscriptionReceiptToServer(String subscriptionInfo, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String googlePurchaseSubscriptionsUrl = ServerUrlHolder.getGoogleSubscriptionsUrl();
        printUrlIfDebug("::sendGoogleSubscriptionReceiptToServer:: " + googlePurchaseSubscriptionsUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(googlePurchaseSubscriptionsUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, subscriptionInfo);
    }

    public static void sendAmazonCoverPurchaseResponseToServer(String purchaseInfo, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String amazonPurchaseUrl = ServerUrlHolder.getAmazonPurchaseUrl();
        printUrlIfDebug("::sendAmazonCoverPurchaseResponseToServer:: " + amazonPurchaseUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(amazonPurchaseUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, purchaseInfo);
    }

    public static void sendAmazonSubscriptionPurchaseResponseToServer(String subscriptionInfo, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String amazonPurchaseSubscriptionsUrl = ServerUrlHolder.getAmazonSubscriptionsUrl();
        printUrlIfDebug("::sendAmazonSubscriptionPurchaseResponseToServer:: " + amazonPurchaseSubscriptionsUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(amazonPurchaseSubscriptionsUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, subscriptionInfo);
    }

    /**
     * The caller supplies the URL, so this does not depend on ServerUrlHolder being configured.
     */
    public static void sendEditionRequestUrlRequest(String editionsUrl, RequestListener<BufferedReader> requestListener) {
        printUrlIfDebug("::sendEditionRequestUrlRequest:: " + editionsUrl);
        mEditionUrlRequestTask = new RequestTask<String, BufferedReader>(new GetRequest(editionsUrl), requestListener);
        Utils.executeBackgroundTask(mEditionUrlRequestTask);
    }

    public static boolean isEditionUrlRequestRunning(String editionRequestUrl) {
        return isRequestRunning(mEditionUrlRequestTask, editionRequestUrl);
    }

    /**
     * Returns true only when a task exists, is running, and was built for exactly this URL. For
     * example, after sending "a/editions", checking "a/editions" while the task runs gives true;
     * checking "b/editions" gives false. Short-circuiting means a null expectedRequestUrl is
     * dereferenced only when a task is running.
     */
    private static boolean isRequestRunning(RequestTask<String, BufferedReader> requestTask, String expectedRequestUrl) {
        return requestTask != null &&
                requestTask.isRunning() &&
                expectedRequestUrl.equals(requestTask.getRequestUrl());
    }

    public static void sendEditionJsonRequest(String editionJsonUrl, RequestListener<BufferedReader> requestListener) {
        printUrlIfDebug("::sendEditionJsonRequest:: " + editionJsonUrl);
        // Uses GetRequestWithoutDefaultHeaders instead of GetRequest, unlike the other GET senders
        // here.
        mEditionJsonRequestTask = new RequestTask<String, BufferedReader>(new GetRequestWithoutDefaultHeaders(editionJsonUrl), requestListener);
        Utils.executeBackgroundTask(mEditionJsonRequestTask);
    }

    public static boolean isEditionJsonRequestRunning(String editionRequestUrl) {
        return isRequestRunning(mEditionJsonRequestTask, editionRequestUrl);
    }

    /**
     * Neither simple sender passes a body: the task runs with no parameter.
     */
    public static void sendSimpleGetRequest(String requestUrl, RequestListener<BufferedReader> requestListener) {
        printUrlIfDebug("::sendSimpleGetRequest:: " + requestUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new GetRequest(requestUrl), requestListener);
        Utils.executeBackgroundTask(requestTask);
    }

    public static void sendSimplePostRequest(String requestUrl, RequestListener<BufferedReader> requestListener) {
        printUrlIfDebug("::sendSimplePostRequest:: " + requestUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(requestUrl), requestListener);
        Utils.executeBackgroundTask(requestTask);
    }

    public static void sendVoucherRequest(String voucher, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String voucherRequestUrl = ServerUrlHolder.getVoucherUrl();
        printUrlIfDebug("::sendVoucherRequest:: " + voucherRequestUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(voucherRequestUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, voucher);
    }

    public static void sendSearchRequest(String searchPhrase, RequestListener<BufferedReader> requestListener) throws ApiNotInitializedException {
        String searchUrl = ServerUrlHolder.getSearchUrl();
        printUrlIfDebug("::sendSearchRequest:: " + searchUrl);
        // Every search posts to the same URL and only the phrase differs, so the ETagCache entry
        // for that URL is removed before each send.
        ETagCache.removeETag(searchUrl);
        RequestTask<String, BufferedReader> requestTask = new RequestTask<String, BufferedReader>(new PostRequest(searchUrl), requestListener);
        Utils.executeBackgroundTask(requestTask, searchPhrase);

    }

    /**
     * Every sender routes its URL through here, so DebugLogger.d decides whether the URL is
     * actually logged.
     */
    public static void printUrlIfDebug(String url) {
        DebugLogger.d(url);
    }
}
