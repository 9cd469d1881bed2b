/*
 * Reads app configuration from two XML property files in the app's assets and gives typed, static
 * lookups keyed by the string constants below. instantiate must run once before any getter or
 * setter. It fills one shared Properties table, first from the default file and then from the
 * branding file, so a key present in both takes the branding value. Every accessor goes through
 * get or set, which throw IllegalStateException until instantiate has run. Values changed with
 * setBoolean live only in memory for the rest of the process.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.Properties;

public class Branding {
    private static final String LOG_TAG = Branding.class.getSimpleName();

    /**
     * Loaded second, so its entries override same-named entries from PROPERTIES_DEFAULT_FILE.
     */
    public static final String PROPERTIES_FILE = "branding.xml";
    public static final String PROPERTIES_DEFAULT_FILE = "default_branding.xml";

    /**
     * Only checked for null as an initialized flag; no member reads any state from it.
     */
    private static Branding mInstance;
    /**
     * Shared table holding the merged default and branding values; created in instantiate and
     * written by set.
     */
    private static Properties mProperties;

    public static final String ENVIRONMENT = "environment";
    public static final String BASE_URL = "base_url";
    public static final String SIGNING_ENABLED = "sign_in_enabled";
    public static final String REGISTRATION_ENABLED = "registration_enabled";
    public static final String IN_APP_PURCHASE_ENABLED = "in_app_purchase_enabled";
    public static final String PAYPAL_ENABLED = "paypal_enabled";
    public static final String SUBSCRIPTION_ENABLED = "subscription_enabled";
    public static final String USER_SUBSCRIPTION_ENABLED = "user_subscriptions_enabled";
    public static final String VOUCHER_ENABLED = "voucher_enabled";
    public static final String PROFILE_ID = "delivery_profile_id";
    public static final String PROFILE_TOKEN = "delivery_profile_token";
    public static final String HELP_ENABLED = "help_enabled";
    public static final String DELETION_MODE_ENABLED = "deletion_mode_enabled";
    public static final String BOOKMARKS_ENABLED = "bookmarks_enabled";
    public static final String SEARCH_ENABLED = "search_enabled";
    public static final String SHARING_ENABLED = "sharing_enabled";
    public static final String SHARING_FACEBOOK_ENABLED = "sharing_facebook_enabled";
    public static final String SHARING_EMAIL_ENABLED = "sharing_email_enabled";
    public static final String SHOP_LOGO_URL = "shop_logo_url";
    public static final String REVIEW_EMAIL_ADDRESS = "review_email";
    public static final String REVIEW_INTERVAL = "review_interval_in_days";
    public static final String PAGE_NUMBERS_ENABLED = "reader_page_numbers_enabled";
    public static final String IMAGE_GALLERY_ENABLED = "reader_image_gallery_enabled";
    public static final String IMAGE_GALLERY_SWIPABLE_ENABLED = "reader_image_gallery_swipeable_enabled";
    public static final String GCM_SENDER_ID = "gcm_sender_id";

    public static final String HOTZONES_HIGHLIGHTING_ENABLED = "reader_hotzone_highlighting_enabled";
    public static final String SEARCH_HIGHLIGHTING_ENABLED = "reader_search_highlighting_enabled";
    public static final String READER_ORIENTATION_PORTRAIT_ENABLED = "reader_orientation_portrait_enabled";
    public static final String READER_ORIENTATION_LANDSCAPE_ENABLED = "reader_orientation_landscape_enabled";
    public static final String READER_TEXT_MODE_ENABLED = "reader_text_mode_enabled";
    public static final String SELECTABLE_TEXT_MODE_ENABLED = "reader_selectable_text_mode_enabled";
    public static final String TEXT_MODE_FONT_SIZE = "text_mode_font_size";
    public static final String FILTER_MENU_ENABLED = "filter_menu_enabled";
    public static final String INITIAL_CATEGORY_CHOOSER_ENABLED = "initial_category_chooser_enabled";
    public static final String APP_STORE = "app_store";
    public static final String APP_ENVIRONMENT = "app_environment";
    public static final String FLURRY_API_KEY = "flurry_api_key";
    public static final String DEBUG_ENABLED = "debug_enabled";
    public static final String HTML_CSS_TEMPLATE = "html_css_template";

    public static final String APP_STORE_GOOGLE = "google";
    public static final String APP_STORE_AMAZON = "amazon";
    public static final String APP_ENVIRONMENT_DEVELOPMENT = "development";
    public static final String APP_ENVIRONMENT_STAGING = "staging";
    public static final String APP_ENVIRONMENT_PRODUCTION = "production";

    /**
     * The body runs once per process; later calls, even with another Context, keep the first
     * table. A missing or unreadable file is only logged, so the table may hold just the defaults
     * or nothing at all, and getters then see null for those keys.
     */
    public static void instantiate(Context context) {
        if (mInstance == null) {
            mInstance = new Branding();
            mProperties = new Properties();
            // Order matters: loading the defaults after the branding file would let them overwrite
            // the branded values.
            loadProperties(context, PROPERTIES_DEFAULT_FILE);
            loadProperties(context, PROPERTIES_FILE);
        }
    }

    /**
     * Properties.loadFromXML adds into the existing table and replaces values of keys already
     * present. Malformed XML raises InvalidPropertiesFormatException, an IOException, so it is
     * logged the same way as a missing asset.
     */
    private static void loadProperties(Context context, String filename) {
        try {
            mProperties.loadFromXML(context.getResources().getAssets().open(filename));
        } catch (IOException e) {
            Log.e(LOG_TAG, filename + " could not be loaded...", e);
        }
    }

    private static void checkIfInitialized() throws IllegalStateException {
        if (mInstance == null || mProperties == null) {
            throw new IllegalStateException("You need to instantiate the Branding first - call Branding.instantiate(context)");
        }
    }

    /**
     * Returns null when the key is absent from both files.
     */
    private static String get(String brandingName) {
        checkIfInitialized();
        return mProperties.getProperty(brandingName);
    }

    private static void set(String brandingName, String value) {
        checkIfInitialized();
        mProperties.setProperty(brandingName, value);
    }

    /**
     * Maps a missing key to an empty string, so callers can compare with equals without a null
     * check.
     */
    public static String getString(String brandingName) {
        String branding = get(brandingName);
        if (branding == null) {
            branding = "";
        }
        return branding;
    }

    /**
     * Boolean.parseBoolean is true only for "true", ignoring case; a missing key or any other text
     * such as "yes" or "1" yields false.
     */
    public static Boolean getBoolean(String brandingName) {
        String property = get(brandingName);
        return Boolean.parseBoolean(property);
    }

    /**
     * Unlike the string and boolean getters, a missing key or non-numeric text throws
     * NumberFormatException, so these numeric lookups need the key set in one of the files.
     */
    public static Integer getInteger(String brandingName) {
        String property = get(brandingName);
        return Integer.parseInt(property);
    }

    public static Long getLong(String brandingName) {
        String property = get(brandingName);
        return Long.parseLong(property);
    }

    public static Float getFloat(String brandingName) {
        String property = get(brandingName);
        return Float.parseFloat(property);
    }

    public static Integer getColor(String brandingName) {
        String property = get(brandingName);
        return Color.parseColor(property);
    }

    public static Integer getVisibilityForBoolean(String brandingName) {
        String property = get(brandingName);
        return Boolean.parseBoolean(property) ? View.VISIBLE : View.GONE;
    }

    /**
     * ANDs every named flag, and each name is looked up even after a false one. With no names it
     * returns VISIBLE. Example: one flag "true" and another "yes" gives false for the second, and
     * thus GONE.
     */
    public static Integer getVisibilityForBooleanAnd(String... brandingName) {
        boolean property = true;
        for (String name : brandingName) {
            property &= Boolean.parseBoolean(get(name));
        }
        return property ? View.VISIBLE : View.GONE;
    }

    /**
     * Stores "true" or "false", which getBoolean reads back unchanged; nothing is written back to
     * the asset files.
     */
    public static void setBoolean(String brandingName, boolean value) {
        set(brandingName, String.valueOf(value));
    }

    /**
     * Uses the raw value, so the app_store key must be present or equals is called on null.
     */
    public static boolean isAmazonAppStore() {
        return get(APP_STORE).equals(APP_STORE_AMAZON);
    }

    public static boolean isGoogleAppStore() {
        return get(APP_STORE).equals(APP_STORE_GOOGLE);
    }

    /**
     * Falls back to a fixed key when the value is absent or empty.
     */
    public static String getFlurryKey() {
        String flurryKey = get(FLURRY_API_KEY);
        if (TextUtils.isEmpty(flurryKey)) {
            flurryKey = "123";
        }
        return flurryKey;
    }

    public static boolean isDebug() {
        return getBoolean(DEBUG_ENABLED);
    }

    /**
     * These environment checks go through getString, so a missing app_environment gives false for
     * each rather than an exception.
     */
    public static boolean isDevelopmentApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_DEVELOPMENT);
    }

    /**
     * True for development or staging; production or any other value gives false.
     */
    public static boolean isDebugLoggingEnabled() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_DEVELOPMENT) ||
                getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_STAGING);
    }

    public static boolean isStagingApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_STAGING);
    }

    public static boolean isProductionApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_PRODUCTION);
    }
}
