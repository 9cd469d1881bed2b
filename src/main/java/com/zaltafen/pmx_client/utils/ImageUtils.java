package com.zaltafen.pmx_client.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.zaltafen.pmx_client.PMXApplication;

/**
 * Utils class for handling all image stuff.
 */
public class ImageUtils {

    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String URL = "url";
    public static final String ASPECT = "aspect";

    // TODO check query params to cdn and delete not used
    public static final String ASPECT_FIT = "fit";

    public static final String ASPECT_FILL = "fill";

    public static final String ASPECT_LIMIT = "limit";

    /**
     * Generates sized versions of image urls through the CDN. The width is
     * multiplied by screen density, so the parameter should be dp.
     */
    public static String getSizedImageUrlByWidth(String src, int dpWidth) throws Exception {
        // -1 makes the height scale to a non-positive value, so only width is sent.
        return getSizedImageUrl(src, dpWidth, -1);
    }

    /**
     * Generates sized versions of image urls through the CDN. The height is
     * multiplied by screen density, so the parameter should be dp.
     */
    public static String getSizedImageUrlByHeight(String src, int dpHeight) throws Exception {
        return getSizedImageUrl(src, -1, dpHeight);
    }

    /**
     * Generates sized versions of image urls through the CDN. Dimension
     * parameters are multiplied by screen density, so they are in dp.
     * Non-positive dimensions are left out of the query.
     */
    public static String getSizedImageUrl(String src, int dpWidth, int dpHeight) throws Exception {
        // Empty as well as null sources are rejected, and the exception message mentions only
        // null.
        if (TextUtils.isEmpty(src)) {
            throw new Exception("given url is null");
        }
        float density = PMXApplication.getDisplayMetrics().density;
        // The CDN base URL comes from preferences; the original image URL is passed as a query
        // parameter, and appendQueryParameter encodes it.
        String cdnUrl = PreferencesHelper.getCdnUrl();
        Uri.Builder uriBuilder = Uri.parse(cdnUrl).buildUpon();
        uriBuilder.appendQueryParameter(URL, src);
        // Converts dp to pixels and truncates; for example 100 dp at density 1.5 gives width=150,
        // and 33 dp at 1.5 gives 49.
        appendWidth((int) (dpWidth * density), uriBuilder);
        appentHeight((int) (dpHeight * density), uriBuilder);
        // The aspect is always "limit"; the fit and fill constants are not used here.
        uriBuilder.appendQueryParameter(ASPECT, ASPECT_LIMIT);
        return uriBuilder.build().toString();
    }

    /**
     * Appends the width query parameter.
     */
    private static void appendWidth(int width, Uri.Builder uriBuilder) {
        if (width > 0) {
            uriBuilder.appendQueryParameter(WIDTH, String.valueOf(width));
        }
    }

    /**
     * Appends the height query parameter.
     */
    private static void appentHeight(int height, Uri.Builder uriBuilder) {
        if (height > 0) {
            uriBuilder.appendQueryParameter(HEIGHT, String.valueOf(height));
        }
    }
}
