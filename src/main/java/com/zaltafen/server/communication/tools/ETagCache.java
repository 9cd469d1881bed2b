/*
 * Persists ETags per request URL in a private SharedPreferences file, so conditional requests keep
 * their tags across app restarts. State is static: instantiate must run once with a Context first.
 * Before that, saveETag and getETag throw InstantiationException, and the other static methods
 * also need it because they use the preferences directly.
 */
package com.zaltafen.server.communication.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

public class ETagCache {

    public static final String ETAG_CACHE_NAME = "etag_cache";
    private static ETagCache mInstance;
    private static SharedPreferences mPreferences;

    /**
     * Later calls are ignored, so the first Context passed decides which preferences are used.
     */
    public static void instantiate(Context context) {
        if (mInstance == null) {
            mInstance = new ETagCache();
            mPreferences = context.getSharedPreferences(ETAG_CACHE_NAME, Context.MODE_PRIVATE);
        }
    }

    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    private static <T> void set(String key, T object) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, (String) object);
        // commit writes synchronously, so the tag is stored before saveETag returns.
        editor.commit();
    }

    /**
     * Falls back to an empty string when nothing is stored for the key.
     */
    private static <T> T get(String key) {
        return (T) mPreferences.getString(key, "");
    }


    public static void saveETag(String url, String etag) throws InstantiationException {
        checkInstance();
        set(url, etag);
    }

    public static String getETag(String url) throws InstantiationException {
        checkInstance();
        return (String) get(url);
    }


    private static void checkInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException("You need to call instantiate first");
        }
    }

    public static void removeETag(String url) {
        mPreferences.edit().remove(url).commit();
    }

    public static void removeAllETags() {
        mPreferences.edit().clear().commit();
    }


    public static Iterator<String> getKeyIterator() {
        return mPreferences.getAll().keySet().iterator();
    }
}
