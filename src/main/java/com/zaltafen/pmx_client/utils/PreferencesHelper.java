/*
 * Stores app settings in the default SharedPreferences through typed static getters and setters,
 * and each of them goes through the private set or get. A static map gives each key one wrapper
 * class. Both set and get check the key and the class against that map before they touch storage,
 * so a call with the wrong type fails at once with IllegalArgumentException. instantiate must run
 * first: it binds the preferences object and seeds two branding defaults, and any accessor that
 * reaches set or get throws IllegalStateException before then. getOldAuthTokenIfAvailable is
 * separate: it reads a legacy preferences file directly.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.HashMap;

/**
 * A singleton class used to simplify access to the Android Preferences, to avoid bugs and
 * using an invalid type of object when saving or getting.
 * The usage is quite simple.
 * 1) First, make sure to call {@link #instantiate()} ; otherwise you will get an exception when calling any method
 * of the PreferenceHelper
 * 2) There are several static methods that will give a nicer and more easy access into the setting stored
 * in the Android Preferences.
 * You should use the public static methods (such as  {@link #setAuthToken(String)} and {@link #getAuthToken()} )
 * whenever you wish to set/get any value you wish to store using the Android Preferences
 * <p>
 */
public class PreferencesHelper {

    /**
     * These string values are the keys in storage, so changing one leaves the value saved under
     * the old string unreadable. Some values differ from their constant names, so go by the value.
     */
    public static final String API_URLS = "api_urls";
    public static final String APP_REVIEWED_VALUE = "app_reviewed_value";
    public static final String APP_VERSION = "app_version";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String CDN_URL = "cdn_url";
    public static final String DOWNLOAD_ONLY_VIA_WIFI = "download_only_via_wifi";
    public static final String GCM_REGISTRATION_ID = "gcm_registration_id";
    public static final String HOTZONE_HIGHLIGHTING_ENABLED = "hotzone_highlighting_enabled";
    public static final String INITIAL_APP_OPENED = "initial_app_start";
    public static final String INITIAL_READER_OPENED = "initial_reader_Start";
    public static final String IS_APP_REVIEWED = "is_app_reviewed";
    public static final String IS_PAYMENT_METHOD_CHOSEN = "is_payment_method_chosen";
    public static final String IS_USER_LOGGED_IN = "is_user_logged_in";
    public static final String LAST_REVIEW_ASK_TIME = "last_review_ask_time";
    public static final String MIGRATION_NUMBER = "migration_number";
    public static final String ONLINE_SEARCH_ENABLED = "online_search_enabled";
    public static final String PAYMENT_METHOD = "payment_method";
    public static final String PUBLIC_USER_ID = "public_user_id";
    public static final String READER_BACKGROUND_COLOR = "reader_background_color";
    public static final String SELECTED_CATEGORY_ID = "selected_category_id";
    public static final String SESSION_ID = "session_id";
    public static final String TEXT_MODE_FONT_SIZE = "text_mode_font_size";
    public static final String USER_EMAIL = "user_email";
    public static final String USE_CATEGORIZED_SUBSCRIPTIONS = "use_categorized_subscriptions";
    public static final String WIDGET_ICON_SHOW_MODE = "widget_icon_show_mode";

    /**
     * Assigned once by instantiate and otherwise only tested for null, as the flag that
     * checkIfInitialized reads.
     */
    private static PreferencesHelper mInstance;
    /**
     * Shared by every accessor and null until instantiate runs.
     */
    private static SharedPreferences mPreferences;
    //The old shared preferences name - used in migration
    public static final String OLD_SHARED_PREFERENCES = "com.ticmobile.pressmatrix.android";
    /**
     * Key under which the legacy file holds the auth token; only getOldAuthTokenIfAvailable reads
     * it.
     */
    public static final String OLD_AUTH_TOKEN_KEY = "hash";
    /**
     * Each key constant above has exactly one entry here, and set and get reject any key without
     * one. The class must match exactly, so a Long key written with an Integer is refused.
     */
    private static HashMap<String, Class<?>> sPreferencesMap = new HashMap<>();
    /**
     * Mapping between a String identifier of the preferences and the instance of the {@link Class} of the
     * object.
     */

    static {
        // A new key needs an entry here with one of the four classes that set and get handle:
        // String, Long, Boolean or Integer.
        sPreferencesMap.put(AUTH_TOKEN, String.class);
        sPreferencesMap.put(USER_EMAIL, String.class);
        sPreferencesMap.put(IS_USER_LOGGED_IN, Boolean.class);
        sPreferencesMap.put(API_URLS, String.class);
        sPreferencesMap.put(PAYMENT_METHOD, Integer.class);
        sPreferencesMap.put(HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
        sPreferencesMap.put(DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
        sPreferencesMap.put(PUBLIC_USER_ID, String.class);
        sPreferencesMap.put(INITIAL_APP_OPENED, Boolean.class);
        sPreferencesMap.put(INITIAL_READER_OPENED, Boolean.class);
        sPreferencesMap.put(CDN_URL, String.class);
        sPreferencesMap.put(IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
        sPreferencesMap.put(IS_APP_REVIEWED, Boolean.class);
        sPreferencesMap.put(LAST_REVIEW_ASK_TIME, Long.class);
        sPreferencesMap.put(APP_REVIEWED_VALUE, Integer.class);
        sPreferencesMap.put(SELECTED_CATEGORY_ID, Long.class);
        sPreferencesMap.put(MIGRATION_NUMBER, Integer.class);
        sPreferencesMap.put(TEXT_MODE_FONT_SIZE, Integer.class);
        sPreferencesMap.put(APP_VERSION, Integer.class);
        sPreferencesMap.put(GCM_REGISTRATION_ID, String.class);
        sPreferencesMap.put(READER_BACKGROUND_COLOR, Integer.class);
        sPreferencesMap.put(ONLINE_SEARCH_ENABLED, Boolean.class);
        sPreferencesMap.put(USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
        sPreferencesMap.put(WIDGET_ICON_SHOW_MODE, String.class);
        sPreferencesMap.put(SESSION_ID, Long.class);
    }

    /**
     * Make sure to call this method before using any other method of this helper!
     * Otherwise you will get an exception :)
     */
    public static void instantiate() {
        // A second call does nothing, so the branding defaults are applied at most once per
        // process.
        if (mInstance == null) {
            mInstance = new PreferencesHelper();
            Context context = PMXApplication.getInstance();
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // mInstance is set before this runs, because the setters it calls go through
            // checkIfInitialized. The hotzone flag and reader background colour get the branding
            // values only while nothing is stored for them, so the user's choices are kept.
            initializeBrandingDefaults();
        }
    }

    /**
     * Called to initialize default values from branding, in case the value exists in branding.
     */
    private static void initializeBrandingDefaults() {
        // Only fills in values that are absent. After clearAll removes the keys this does not run
        // again, so the hotzone flag reads false and the colour reads 0 until something sets them.
        boolean isHotzoneHighlightingEnabled =
                Branding.getBoolean("reader_hotzone_highlighting_enabled");
        if (!mPreferences.contains(HOTZONE_HIGHLIGHTING_ENABLED)) {
            setHotzonesHighlightingEnabled(isHotzoneHighlightingEnabled);
        }
        int backgroundColor = PMXApplication.getInstance().getResources()
                .getColor(R.color.reader_background);
        if (!mPreferences.contains(READER_BACKGROUND_COLOR)) {
            setReaderBackgroundColor(backgroundColor);
        }
    }


    /**
     * Returns whether a value is stored for the given key.
     */
    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    /**
     * A null object is ignored: nothing is written and any stored value stays. Primitive arguments
     * arrive boxed, so getClass gives the wrapper, e.g. setSelectedCategoryId(7) checks
     * Long.class.
     */
    private static <T> void set(String preferenceKey, T object) {
        checkIfInitialized();
        if (object != null) {
            Class<?> objectClass = object.getClass();
            // The check runs before the editor opens, so a rejected key or type leaves storage
            // unchanged.
            preferencesSanityCheck(preferenceKey, objectClass);
            SharedPreferences.Editor editor = mPreferences.edit();
            if (objectClass.equals(String.class)) {
                editor.putString(preferenceKey, (String) object);
            } else if (objectClass.equals(Long.class) ||
                    objectClass.equals(Long.TYPE)) {
                editor.putLong(preferenceKey, (Long) object);
            } else if (objectClass.equals(Boolean.class) || objectClass.equals(Boolean.TYPE)) {
                editor.putBoolean(preferenceKey, (Boolean) object);
            } else if (objectClass.equals(Integer.class) || objectClass.equals(Integer.class)) {
                editor.putInt(preferenceKey, (Integer) object);
            } else {
                throw new IllegalArgumentException("Unsupported type " + object.getClass().toString());
            }
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }


    /**
     * Tests mInstance rather than mPreferences; instantiate assigns both in the same block.
     */
    private static void checkIfInitialized() throws IllegalStateException {
        if (mInstance == null) {
            throw new IllegalStateException("You need to instantiate the PreferenceHelper first - " +
                    "call PreferenceHelper.instantiate()");
        }
    }


    @SuppressWarnings("unchecked")
    private static <T> T get(String key, Class<T> objectClass) {
        checkIfInitialized();
        // Example: get(MIGRATION_NUMBER, Long.class) throws here, because the map holds
        // Integer.class for that key.
        preferencesSanityCheck(key, objectClass);
        Object objectToReturn;
        // A missing key yields the type default: "" for strings, 0 for numbers and false for
        // booleans. Callers cannot tell an unset key from a stored default.
        if (objectClass.equals(String.class)) {
            objectToReturn = mPreferences.getString(key, "");
        } else if (objectClass.equals(Long.class)) {
            objectToReturn = mPreferences.getLong(key, 0L);
        } else if (objectClass.equals(Boolean.class)) {
            objectToReturn = mPreferences.getBoolean(key, false);
        } else if (objectClass.equals(Integer.class)) {
            objectToReturn = mPreferences.getInt(key, 0);
        } else {
            throw new IllegalArgumentException("Unsupported type " + objectClass);
        }
        // The unchecked cast holds because each branch boxes a value of exactly objectClass.
        return (T) objectToReturn;
    }

    /**
     * The unknown-key check comes first. The class is then compared with equals, so a subclass or
     * a primitive class object does not pass.
     */
    private static <T> void preferencesSanityCheck(String key, Class<T> clazz) {
        if (!sPreferencesMap.containsKey(key)) {
            throw new IllegalArgumentException("Unknown key " + key);
        }
        Class<?> classFromMap = sPreferencesMap.get(key);
        if (!classFromMap.equals(clazz)) {
            throw new IllegalArgumentException("Invalid type " + clazz.getName()
                    + " for key " + key);
        }
    }

    /**
     * @param authorizeToken the authorize token
     */
    public static void setAuthToken(String authorizeToken) {
        set(AUTH_TOKEN, authorizeToken);
    }

    /**
     * Returns the authorization token retrieved from a previous login
     */
    public static String getAuthToken() {
        // Returns "" rather than null when no token was stored.
        return get(AUTH_TOKEN, String.class);
    }

    /**
     * Stores the email of the current logged in user
     */
    public static void setUserEmail(String email) {
        set(USER_EMAIL, email);
    }

    /**
     * @return the previously stored user email or an empty string if there was no email stored
     */
    public static String getUserEmail() {
        return get(USER_EMAIL, String.class);
    }

    public static void setUserIsLoggedIn(boolean isUserLoggedIn) {
        set(IS_USER_LOGGED_IN, isUserLoggedIn);
    }


    public static boolean isUserLoggedIn() {
        // Unboxes the Boolean from get, which is false when the key was never set.
        return get(IS_USER_LOGGED_IN, Boolean.class);
    }

    /**
     * Serialised to JSON with Gson and kept as a string, which is why API_URLS is registered as
     * String.class.
     */
    public static void setApiUrls(ApiUrls apiUrls) {
        set(API_URLS, new Gson().toJson(apiUrls));
    }

    public static ApiUrls getApiUrls() {
        // With nothing stored, get returns "". Gson turns an empty string into null, so a new
        // ApiUrls is returned and the caller never receives null.
        ApiUrls apiUrls = new Gson().fromJson(get(API_URLS, String.class), ApiUrls.class);
        return apiUrls == null ? new ApiUrls() : apiUrls;
    }

    public static void setPaymentMethodIndex(int index) {
        set(PAYMENT_METHOD, index);
    }

    public static void setPaymentMethodByString(String method) {
        // Every entry is compared, so with duplicate names the last matching index is stored. With
        // no match nothing is written. Example: a method equal to entry 2 stores 2.
        String[] paymentMethods = PMXApplication.getInstance().getResources().getStringArray(R.array.payment_methods);
        for (int i = 0; i < paymentMethods.length; i++) {
            String paymentMethodName = paymentMethods[i];
            if (paymentMethodName.equals(method)) {
                set(PAYMENT_METHOD, i);
            }
        }
    }

    public static String getPaymentMethod() {
        // Maps the stored index back through the same resource array. With nothing stored, index 0
        // gives the first entry.
        String[] methodes = PMXApplication.getInstance().getResources().getStringArray(R.array.payment_methods);
        return methodes[getPaymentMethodIndex()];
    }

    public static int getPaymentMethodIndex() {
        return get(PAYMENT_METHOD, Integer.class);
    }


    public static boolean isPaymentMethodChosen() {
        return get(IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
    }

    public static void setPaymentMethodChosen(boolean isPaymentMethodChosen) {
        set(IS_PAYMENT_METHOD_CHOSEN, isPaymentMethodChosen);
    }

    public static void setDownloadOnlyViaWifi(boolean onlyWifi) {
        set(DOWNLOAD_ONLY_VIA_WIFI, onlyWifi);
    }

    public static boolean isDownloadOnlyViaWifi() {
        return get(DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
    }

    public static void setHotzonesHighlightingEnabled(boolean isEnabled) {
        set(HOTZONE_HIGHLIGHTING_ENABLED, isEnabled);

    }

    public static boolean isHotzonesHighlightedEnabled() {
        return get(HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
    }

    /**
     * Remove any previously stored value if exists
     */
    public static void clearAll() {
        // Empties the whole default preferences file, not only the mapped keys. Because mInstance
        // stays set, instantiate will not seed the branding defaults again.
        mPreferences.edit().clear().commit();
    }

    public static void setPublicUserId(String userId) {
        set(PUBLIC_USER_ID, userId);
    }

    public static String getPublicUserId() {
        return get(PUBLIC_USER_ID, String.class);
    }

    /**
     * Only ever writes true; clearAll is the only call here that removes it.
     */
    public static void setAppOpenedInitial() {
        set(INITIAL_APP_OPENED, true);
    }

    public static boolean isAppOpenedInitial() {
        return get(INITIAL_APP_OPENED, Boolean.class);
    }

    public static void setReaderOpenedInitial() {
        set(INITIAL_READER_OPENED, true);
    }

    public static boolean isReaderOpenedInitial() {
        return get(INITIAL_READER_OPENED, Boolean.class);
    }

    public static void setCdnUrl(String cdnUrl) {
        set(CDN_URL, cdnUrl);
    }

    public static String getCdnUrl() {
        return get(CDN_URL, String.class);
    }

    /**
     * Two separate commits, flag first and then the rating. getAppReviewValue returns 0 until this
     * runs.
     */
    public static void setAppReviewed(int rateValue) {
        set(IS_APP_REVIEWED, true);
        set(APP_REVIEWED_VALUE, rateValue);
    }

    public static int getAppReviewValue() {
        return get(APP_REVIEWED_VALUE, Integer.class);
    }

    public static boolean isAppReviewed() {
        return get(IS_APP_REVIEWED, Boolean.class);
    }

    /**
     * Kept as a Long; nothing here checks the unit of the timestamp.
     */
    public static void setLastReviewAskTime(long timestamp) {
        set(LAST_REVIEW_ASK_TIME, timestamp);
    }

    public static long getLastReviewAskTime() {
        return get(LAST_REVIEW_ASK_TIME, Long.class);
    }

    public static void setSelectedCategoryId(long categoryId) {
        set(SELECTED_CATEGORY_ID, categoryId);
    }

    public static long getSelectedCategoryId() {
        return get(SELECTED_CATEGORY_ID, Long.class);
    }

    public static void setMigrationNumber(int migrationNumber) {
        set(MIGRATION_NUMBER, migrationNumber);
    }

    public static long getMigrationNumber() {
        // The Integer from get widens to long on return.
        return get(MIGRATION_NUMBER, Integer.class);
    }

    public static void setTextModeFontSize(int fontSize) {
        set(TEXT_MODE_FONT_SIZE, fontSize);
    }

    public static int getTextModeFontSize() {
        return get(TEXT_MODE_FONT_SIZE, Integer.class);
    }

    public static void setAppVersion(int appVersion) {
        set(APP_VERSION, appVersion);
    }

    public static int getAppVersion() {
        return get(APP_VERSION, Integer.class);
    }

    public static void setGcmRegistrationId(String gcmRegistrationId) {
        set(GCM_REGISTRATION_ID, gcmRegistrationId);
    }

    public static String getGcmRegistrationId() {
        return get(GCM_REGISTRATION_ID, String.class);
    }

    public static String getOldAuthTokenIfAvailable(Context context) throws OldAuthTokenNotAvailableException {
        // Reads the legacy file directly from the given context, so it works without instantiate.
        // A missing file object or an empty or absent token is reported by throwing
        // OldAuthTokenNotAvailableException, never by returning null.
        SharedPreferences sharedPreferences = context.getSharedPreferences(OLD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            throw new OldAuthTokenNotAvailableException();
        }
        String oldHash = sharedPreferences.getString(OLD_AUTH_TOKEN_KEY, null);
        if (TextUtils.isEmpty(oldHash)) {
            throw new OldAuthTokenNotAvailableException();
        }
        return oldHash;
    }

    public static void setReaderBackgroundColor(int color) {
        set(READER_BACKGROUND_COLOR, color);
    }

    public static int getReaderBackgroundColor() {
        return get(READER_BACKGROUND_COLOR, Integer.class);
    }

    public static void setOnlineSearchEnabled(boolean isEnabled) {
        set(ONLINE_SEARCH_ENABLED, isEnabled);
    }

    public static boolean isOnlineSearchEnabled() {
        return get(ONLINE_SEARCH_ENABLED, Boolean.class);
    }

    public static void setUseCategorizedSubscriptions(boolean enabled) {
        set(USE_CATEGORIZED_SUBSCRIPTIONS, enabled);
    }

    public static boolean shouldUseCategorizedSubscriptions() {
        return get(USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
    }

    public static void setWidgetIconShowMode(String showMode) {
        set(WIDGET_ICON_SHOW_MODE, showMode);
    }

    public static boolean shouldShowAllWidgetIcons() {
        // Unset reads as "", so true comes only from an explicitly stored "all". The comparison is
        // case-sensitive.
        String showWidgetMode = get(WIDGET_ICON_SHOW_MODE, String.class);
        return TextUtils.equals(showWidgetMode, "all");
    }

    public static void setSessionId(long sessionId) {
        set(SESSION_ID, sessionId);
    }

    public static long getSessionId() {
        // Returns 0 when no session id was stored.
        return get(PreferencesHelper.SESSION_ID, Long.class);
    }
}
