/*
 * Sends analytics events to Flurry, each enriched with common basis parameters: bundle identifier
 * joined with the delivery profile id, app version, auth token, Android ID, timestamp and screen
 * orientation. Most public methods build an event-specific map, such as edition and page
 * descriptors or a widget id, and route it to logEvent or logTimedEvent, which merge in the basis
 * parameters. Building those parameters needs Branding instantiated and an application instance
 * available. A static stack keeps short text lines of recent calls so getEventLogAsString can dump
 * them.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {

    private static final String LOG_TAG = FlurryHelper.class.getSimpleName();

    //======= Event KEYS =================================
    public static final String KEY_FROM_WHERE = "from_where";

    public static final String KEY_PAGE_NUMBER = "pageNumber";
    public static final String KEY_EDITION_ID = "editionId";
    public static final String KEY_IS_PREVIEW = "isPreview";
    public static final String KEY_ORIENTATION = "orientation";
    private static final String ORIENTATION_PORTRAIT = "Portrait";
    private static final String ORIENTATION_LANDSCAPE = "Landscape";
    public static final String KEY_UNIQUE_READER = "uniqueReader";
    public static final String KEY_WIDGET_ID = "resourceId";
    public static final String KEY_SALE_TYPE = "saleType";

    public static final String KEY_BUNDLE_IDENTIFIER = "bundleIdentifier";
    public static final String KEY_CLIENT_VERSION = "clientVersion";
    public static final String KEY_USER_TOKEN = "userToken";

    public static final String KEY_DEVICE_TOKEN = "deviceToken";
    public static final String KEY_TIMESTAMP = "timestamp";

    public static final String KEY_IAB_RECEIPT = "inAppBillingReceipt";

    public static final String VALUE_KIOSK = "kiosk";
    public static final String VALUE_READER = "reader";

    public static final String VALUE_NAVIGATION = "navigation";
    public static final String VALUE_PAGE = "page";
    public static final String VALUE_PAGE_SLIDE = "pageSlide";
    public static final String VALUE_TOOLBAR_ICON = "toolbarIcon";

    public static final String VALUE_JUMP_TO_PAYMENT_BUTTON = "jumpToPaymentButton";

    public static final String VALUE_SEARCH = "search";

    //======= Event KEYS ENDE =================================

    //===== EVENT STRINGS =============================================

    public static final String EVENT_OPEN_APPLICATION = "open_application";
    public static final String EVENT_LOGIN = "tap_login";
    public static final String EVENT_PAYMENT_PURCHASE_EDITION = "tap_purchase";
    public static final String EVENT_PAYMENT_PURCHASE_SUBSCRIPTION = "tap_subscription";
    public static final String EVENT_PAYMENT_PURCHASE_SUCCESS = "transaction_purchase_complete";
    public static final String EVENT_PAYMENT_SUBSCRIPTION_SUCCESS = "transaction_subscription_complete";
    public static final String EVENT_SEND_VOUCHER_CODE = "tap_voucher_code";
    public static final String EVENT_VOUCHER_SUCCESS = "transaction_voucher_code_complete";

    public static final String EVENT_OPEN_READER = "edition_open_reader";
    public static final String EVENT_READER_CLOSE_READER = "edition_close_reader";
    public static final String EVENT_READER_EDITION_DOWNLOAD_STARTED = "edition_download";
    public static final String EVENT_READER_EDITION_DOWNLOAD_FINISHED = "edition_download_complete";
    public static final String EVENT_READER_SHOW_BOOKMARKS = "reader_show_bookmarks";
    public static final String EVENT_READER_SET_BOOKMARK = "reader_set_bookmarks";
    public static final String EVENT_READER_SHOW_NAVIGATION = "reader_show_navigation";
    public static final String EVENT_READER_SHOW_PAYMENT_PAGE = "reader_show_paymentpage";
    public static final String EVENT_READER_SHOW_PAGE = "reader_show_page";
    public static final String EVENT_READER_SHOW_PAGES = "reader_show_pages";
    public static final String EVENT_READER_SHOW_SHARING = "reader_show_sharing";
    public static final String EVENT_READER_SHOW_IMAGE_GALLERY = "reader_show_image_gallery";
    /**
     * Event names built from this prefix append a widget kind, e.g. reader_open_image or
     * reader_open_weblink.
     */
    public static final String EVENT_READER_OPEN_PREFIX = "reader_open_";
    public static final String EVENT_READER_SHOW_HOTZONES = "reader_hotzone_highlight";

    public static final String EVENT_SHARE_FACEBOOK = "share_facebook";
    public static final String EVENT_SHARE_EMAIL = "share_email";
    public static final String EVENT_SHARE_ALL = "share_all";

    public static final String EVENT_SEARCH_RESULT_STARTED_DOWNLOAD = "search_result_started_download";

    public static final String EVENT_SHOW_SEARCH = "show_search";
    public static final String EVENT_SHOW_HELP = "show_help";

    public static final String EVENT_KIOSK_SHOW_FILTER_BOOKMARKS = "kiosk_show_filter_bookmarks";
    public static final String EVENT_KIOSK_SHOW_FILTER_CATEGORIES = "kiosk_show_filter_categories";
    public static final String EVENT_KIOSK_SHOW_FILTER_PURCHASED_EDITIONS = "kiosk_show_filter_purchased_editions";
    public static final String EVENT_KIOSK_SHOW_FILTER_ALL_EDITIONS = "kiosk_show_filter_all_editions";
    public static final String EVENT_KIOSK_SHOW_FILTER_DOWNLOADED_EDITIONS = "kiosk_show_filter_downloaded_editions";
    public static final String EVENT_KIOSK_SHOW_FILTER_NAVIGATION = "kiosk_show_filter_navigation";
    public static final String EVENT_KIOSK_SHOW_SETTINGS = "kiosk_layer_settings";
    public static final String EVENT_KIOSK_SHOW_SHARING = "kiosk_layer_sharing";
    public static final String EVENT_KIOSK_SHOW_LOGIN = "kiosk_layer_login";
    public static final String EVENT_KIOSK_SHOW_REGISTER = "kiosk_layer_register";
    public static final String EVENT_KIOSK_SHOW_RESTORE = "kiosk_layer_restore";
    public static final String EVENT_KIOSK_SHOW_SUBSCRIPTIONS = "kiosk_layer_subscriptions";
    public static final String EVENT_KIOSK_SHOW_VOUCHER_CODE = "kiosk_layer_voucher_code";
    public static final String EVENT_KIOSK_SHOW_IMPRINT = "kiosk_layer_terms";

    public static final String EVENT_KIOSK_SHOW_EDITION_INFO = "kiosk_show_edition_info";
    public static final String EVENT_KIOSK_SHOW_USER_NAVIGATION = "kiosk_show_user_navigation";

    //===== EVENT STRINGS ENDE =========================================


    /**
     * Contains the last ten logged events
     */
    private static LimitedStack<String> mEventStack = new LimitedStack<>(10);


    /**
     * Calls FlurryAgent.logEvent(eventId) with the basis parameters
     * <p/>
     * Also pushes the same message to the static stack
     */
    public static void logEvent(String eventId) {
        // Only the basis parameters are sent, and the stack entry records the event id without
        // parameters.
        DebugLogger.d(":: logEvent :: " + eventId);
        FlurryAgent.logEvent(eventId, getBasisParams());
        mEventStack.push(":: logEvent :: " + eventId);
    }

    /**
     * Builds a fresh map on every call, so timestamp and orientation reflect the moment of
     * logging. Example bundle identifier: package "com.example" with profile id "7" gives
     * "com.example|7"; an absent profile id gives "com.example|", since getString returns an empty
     * string.
     */
    private static Map<String, String> getBasisParams() {
        Map<String, String> params = new HashMap<>();

        Context context = PMXApplication.getInstance();

        String appVersion = Utils.tryGetAppVersionName();
        long currentMilliSeconds = System.currentTimeMillis();
        int orientation = context.getResources().getConfiguration().orientation;
        // Any value other than portrait, including an undefined orientation, is reported as
        // Landscape.
        String orientationString = (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                ORIENTATION_PORTRAIT :	//Portrait
                ORIENTATION_LANDSCAPE; //Landscape

        String deliveryPackageId = Branding.getString(Branding.PROFILE_ID);
        params.put(KEY_BUNDLE_IDENTIFIER, concatenateValueParams(context.getPackageName(), deliveryPackageId));
        params.put(KEY_CLIENT_VERSION, appVersion);
        params.put(KEY_USER_TOKEN, getAuthToken());

        //The 'AndroidID' is a 64-bit number (as a hex string) that is randomly generated on the device's
        //first boot and should remain constant for the lifetime of the device. It will change if a device is
        //factory reset.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.put(KEY_DEVICE_TOKEN, deviceId);

        params.put(KEY_TIMESTAMP, String.valueOf(currentMilliSeconds)); //The time of the event that was tracked on the client.
        params.put(KEY_ORIENTATION, orientationString);

        return params;
    }

    /**
     * Replaces an empty stored token with "unknown"; the stored value is dereferenced directly, so
     * it must not be null.
     */
    private static String getAuthToken() {
        String token = PreferencesHelper.getAuthToken();
        return token.isEmpty() ? "unknown" : token;
    }


    /**
     * Adds the basis parameters into the caller's map, so the map must be mutable and is changed
     * for the caller; a caller key equal to a basis key is overwritten. The debug line is written
     * before the merge and shows only the caller's parameters.
     */
    public static void logEvent(String eventId, Map<String, String> params) {
        DebugLogger.d(":: logEvent :: " + eventId + ": params=" + new Gson().toJson(params));
        params.putAll(getBasisParams());
        FlurryAgent.logEvent(eventId, params);
        mEventStack.push(":: logEvent :: " + eventId);
    }

    /**
     * Passes true to FlurryAgent.logEvent so Flurry times the event until endTimedEvent is called
     * with the same id. Unlike logEvent, the stack entry includes the merged parameters as JSON.
     */
    public static void logTimedEvent(String eventId, Map<String, String> params) {
        DebugLogger.d(":: logTimedEvent :: " + eventId + ": params=" + new Gson().toJson(params));
        params.putAll(getBasisParams());
        FlurryAgent.logEvent(eventId, params, true);
        mEventStack.push(":: logTimedEvent :: " + eventId + ": params=" + new Gson().toJson(params));
    }

    /**
     * Wraps fromWhere in a new mutable map under from_where, then takes the map path so the basis
     * parameters are added.
     */
    public static void logEvent(String eventId, String fromWhere) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_FROM_WHERE, fromWhere);
        logEvent(eventId, params);
    }

    /**
     * Joins each value's string form with "|" and drops the trailing separator; null values appear
     * as "null". Example: ("App", "Issue", 42) builds "App|Issue|42|" and returns "App|Issue|42".
     * Needs at least one value, since with none deleteCharAt gets -1 and throws. The capacity of
     * 1000 is only the initial buffer size.
     */
    private static String concatenateValueParams(Object... values) {
        StringBuilder newValue = new StringBuilder(1000);
        for (Object value : values) {
            newValue.append(value).append("|");
        }
        newValue.deleteCharAt(newValue.length() - 1); //remove last |
        return newValue.toString();
    }

    /**
     * Reports to Flurry's error channel without basis parameters or a stack entry; the where
     * argument is ignored.
     */
    public static void logCatchError(String eventId, @SuppressWarnings("unused") String where, String message, Exception e) {
        FlurryAgent.onError(eventId, "Caught Exception (no app crash) :: " + message, e);
    }

    /**
     * Pairs with logTimedEvent by matching event id.
     */
    public static void endTimedEvent(String eventId) {
        DebugLogger.d(":: endTimedEvent :: " + eventId);
        FlurryAgent.endTimedEvent(eventId);
        mEventStack.push(":: endTimedEvent :: " + eventId);
    }


    /*
    Special events to be logged regularly
     */

    public static void logReaderEvent(String eventId, Edition edition) {
        logEvent(eventId, getReaderParams(edition));
    }

    /**
     * A null edition yields an empty mutable map, so the event is still sent with just the basis
     * parameters and any keys callers add.
     */
    private static Map<String, String> getReaderParams(Edition edition) {
        Map<String, String> params = new HashMap<>();
        if (edition != null) {
            params.put(KEY_EDITION_ID, getEditionIdStringValue(edition));
            params.put(KEY_PAGE_NUMBER, getPageNumberStringValue(edition));
            params.put(KEY_IS_PREVIEW, String.valueOf(edition.mIsPreview));
        }
        return params;
    }

    /**
     * Concatenates the following strings: app name + '|' + edition name + '|' + edition id
     */
    public static String getEditionIdStringValue(Edition edition) {
        return getEditionIdStringValue(edition.mName, edition.mId);
    }

    /**
     * Concatenates the following strings: app name + '|' + edition name + '|' + edition id
     */
    public static String getEditionIdStringValue(Cover cover) {
        return getEditionIdStringValue(cover.mTitle, cover.mEditionId);
    }

    /**
     * Concatenates the following strings: app name + '|' + edition name + '|' + edition id
     */
    public static String getEditionIdStringValue(String editionName, long editionId) {
        return concatenateValueParams(getAppName(), editionName, editionId);
    }

    private static String getAppName() {
        return PMXApplication.getInstance().getString(R.string.app_name);
    }

    /**
     * Concatenate the following strings: app name + '|' + edition name + '|' + editionId + '|' + 'PageIndex = ' + (pageIndex + 1)
     */
    public static String getPageNumberStringValue(Edition edition) {
        return getPageNumberStringValue(edition.mName, edition.mId, edition.getCurrentPageIndex(-2));
    }

    /**
     * Concatenate the following strings: app name + '|' + edition name + '|' + editionId + '|' + 'PageIndex = ' + (pageIndex + 1)
     */
    public static String getPageNumberStringValue(String editionName, long editionId, int pageIndex) {
        // The index is shifted by one for display, so index 4 gives "PageIndex = 5".
        return concatenateValueParams(getAppName(), editionName, editionId, "PageIndex = " + (pageIndex + 1));
    }

    /**
     * The event name becomes reader_open_image, and from_where is added after the edition and
     * widget entries.
     */
    public static void logOpenImageEvent(String fromWhere, Edition edition, long widgetId) {
        Map<String, String> params = getWidgetParams(edition, widgetId);
        params.put(KEY_FROM_WHERE, fromWhere);
        logEvent(EVENT_READER_OPEN_PREFIX + "image", params);
    }

    public static void logOpenTextEvent(Edition edition, long widgetId) {
        Map<String, String> params = getWidgetParams(edition, widgetId);
        logEvent(EVENT_READER_OPEN_PREFIX + "text", params);
    }

    public static void logWidgetEvent(String eventId, Edition edition, long widgetId) {
        logEvent(eventId, getWidgetParams(edition, widgetId));
    }

    /**
     * Returns the mutable map from getReaderParams, so callers may add more keys before logging.
     */
    public static Map<String, String> getWidgetParams(Edition edition, long widgetId) {
        Map<String, String> params = getReaderParams(edition);
        params.put(KEY_WIDGET_ID, String.valueOf(widgetId));
        return params;
    }

    public static void logWidgetEvent(Edition edition, Widget widget) {
        // Picks the event suffix from the widget type; both URL kinds share weblink, and any other
        // type uses the widget's own type text.
        switch (widget.getType()) {
            case PAGE:
                //no "widget", "resourceID" is in fact pointing to a page
                logWidgetEvent(EVENT_READER_OPEN_PREFIX + "pagelink", edition, widget.mId);
                break;

            case URL_EXTERN:
            case URL_INTERN:
                logWidgetEvent(EVENT_READER_OPEN_PREFIX + "weblink", edition, widget.mId);
                break;

            case CLASSIC:
                logWidgetEvent(EVENT_READER_OPEN_PREFIX + "classic_widget", edition, widget.mId);
                break;

            default:
                logWidgetEvent(EVENT_READER_OPEN_PREFIX + widget.getTypeAsString(), edition, widget.mId);
                break;
        }
    }

    public static void logReaderEvent(String eventId, Cover cover) {
        logEvent(eventId, getReaderParams(cover));
    }

    /**
     * Carries only the edition descriptor, with no page number or preview flag; a null cover gives
     * an empty map.
     */
    public static Map<String, String> getReaderParams(Cover cover) {
        Map<String, String> params = new HashMap<>();
        if (cover != null) {
            params.put(KEY_EDITION_ID, getEditionIdStringValue(cover));
        }
        return params;
    }

    public static void logPurchaseSubscriptionEvent(SubscriptionType subscriptionType, String fromWhere) {
        Map<String, String> params = new HashMap<>();
        // Joins subscription id, title and a product-id segment that itself contains "|"
        // separators, so the sale type has more fields than the values passed.
        String subscriptionProductId = concatenateValueParams(
                subscriptionType.mId,
                subscriptionType.mTitle,
                "googleId:" + subscriptionType.mGoogleProductId + "|amazonSku:" + subscriptionType.mGoogleProductId
        );
        params.put(KEY_SALE_TYPE, subscriptionProductId);
        params.put(KEY_FROM_WHERE, fromWhere);
        logEvent(EVENT_PAYMENT_PURCHASE_SUBSCRIPTION, params);
    }

    /**
     * Each entry ends with the platform line separator, and an empty stack gives an empty string.
     * The order follows the stack's own iteration.
     */
    public static String getEventLogAsString() {

        StringBuilder stringBuilder = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");

        for (String event : mEventStack) {
            stringBuilder.append(event);
            stringBuilder.append(lineSeparator);
        }

        return stringBuilder.toString();
    }

    /**
     * from_where is added after the edition id, then logEvent merges in the basis parameters.
     */
    public static void logReaderEvent(String eventId, Cover cover, String fromWhere) {
        Map<String, String> params = getReaderParams(cover);
        params.put(KEY_FROM_WHERE, fromWhere);
        logEvent(eventId, params);
    }
}
