/*
 * Static helpers used across the app: opening URLs in a browser, running AsyncTasks on the shared
 * pool, formatting dates and prices, pulling file names and allowed suffixes out of URLs, and
 * reading orientation, version and store data. The GCM path builds a JSON body and sends it
 * through ServerHelper; only a successful response stores the registration id and the current
 * version code in PreferencesHelper. isApplicationUpdated reads and rewrites that same stored
 * version code, so a successful registration makes its next call return false. Several helpers
 * reach the app through PMXApplication.getInstance(), so they need the application to exist first.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.GCMRegistrationId;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;
import java.io.InvalidObjectException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class Utils {

	public static final String LOG_TAG = Utils.class.getSimpleName();

	public static final String MIME_TEXT_HTML = "text/html";
	public static final String UNKNOWN = "unknown";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms. Held as a long so the product in getReviewIntervalInMilliSec
	 * is computed in long arithmetic.
	 */
	private static final long ONE_DAY_IN_MILLISEC = 86400000;
	public static final String PLAYSTORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";
	public static final String AMAZONSTORE_URL_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";

	public static void openExternalBrowser(Context context, String url) {
		// Strings that URLUtil rejects are ignored without error, so callers get no feedback when
		// nothing opens.
		if (URLUtil.isValidUrl(url)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK is needed because the context may not be an Activity, for example the
			// application context.
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browserIntent);
		}
	}

	public static <Params, Progress, Result> void executeBackgroundTask(AsyncTask<Params, Progress, Result> task,
			Params... parameters) {
		try {
			// Raising the core size to the maximum makes the executor start new threads up to that
			// limit instead of queueing tasks behind busy core threads. This changes the shared
			// AsyncTask pool for every caller.
			ThreadPoolExecutor threadPool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			threadPool.setCorePoolSize(threadPool.getMaximumPoolSize());
			// An empty or missing varargs array is passed on as a null array.
			if (parameters != null && parameters.length > 0) {
				task.executeOnExecutor(threadPool, parameters);
			} else {
				task.executeOnExecutor(threadPool, (Params[]) null);
			}
		} catch (RejectedExecutionException e) {
			Log.e(LOG_TAG, "Exception while execute BackgroundTask: " + e);
		}
	}

	public static String formatDate(Date dateToFormat) throws InvalidObjectException {
		validateObject(dateToFormat);
		String pattern = "dd.MM.yyyy";
		// A new formatter is built on each call, in the default locale and time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		return simpleDateFormat.format(dateToFormat);
	}

	/**
	 * Turns a null argument into a checked InvalidObjectException so callers must handle it.
	 */
	public static void validateObject(Object objectToWorkWith) throws InvalidObjectException {
		if (objectToWorkWith == null) {
			throw new InvalidObjectException("The object to work with is null");
		}
	}

	/**
	 * Currency is checked before price. Example: "9.99" and "EUR" give "9.99 EUR", with no number
	 * formatting.
	 */
	public static String formatPrice(String price, String currency) throws InvalidObjectException {
		validateObject(currency);
		validateObject(price);
		return price + " " + currency;
	}

	/**
	 * Returns everything after the last '/'. Example: "a/b/c.jpg" gives "c.jpg", and "a/b/" gives
	 * an empty string. A URL with no '/' gives start -1, so validateIndex throws. An empty or null
	 * URL throws right away.
	 */
	public static String extractFileName(String url) throws FileNameExtractionException {
		if (!TextUtils.isEmpty(url)) {
			int start = url.lastIndexOf("/");
			int end = url.length();
			validateIndex(start, end);
			return url.substring(start + 1, end);
		} else {
			throw new FileNameExtractionException("url is empty");
		}
	}

	/**
	 * Rejects a negative start or a start past the end.
	 */
	private static void validateIndex(int start, int end) throws FileNameExtractionException {
		if (start < 0 || start > end) {
			throw new FileNameExtractionException("index is < 0");
		}
	}

	/**
	 * Example: "a/b.jpg?x=1" has its '?' at index 7 and the '.' before it at 3, giving ".jpg". An
	 * empty or null URL, or one with no '.', returns "" without checking. A found suffix must be
	 * on the allowed list or the method throws.
	 */
	public static String extractFileSuffix(String url) throws FileNameExtractionException {
		String fileSuffix = "";
		if (!TextUtils.isEmpty(url) && url.contains(".")) {
			int suffixEnd = getSuffixEnd(url);
			// The last '.' before the last '?' starts the suffix, so a dot in the query string is
			// not taken for it; with no dot before the '?' the index check below throws.
			int suffixStart = url.lastIndexOf(".", suffixEnd);
			int length = url.length();
			validateIndex(suffixStart, length);
			validateIndex(suffixEnd, length);
			fileSuffix = url.substring(suffixStart, suffixEnd);
			validateSuffix(fileSuffix);
		}
		return fileSuffix;
	}

	/**
	 * Ends the suffix at the last '?', or at the end of the string when there is no '?'.
	 */
	private static int getSuffixEnd(String url) {
		if (url.contains("?")) {
			return url.lastIndexOf("?");
		} else {
			return url.length();
		}
	}

	private static void validateSuffix(String fileSuffix) throws FileNameExtractionException {
		// The comparison is exact and case-sensitive, so ".JPG" or ".png" throws.
		if (!fileSuffix.equals(".jpg") && !fileSuffix.equals(".jpeg") && !fileSuffix.equals(".mp3")
				&& !fileSuffix.equals(".mp4") && !fileSuffix.equals(".zip")) {
			throw new FileNameExtractionException("suffix is invalid");
		}
	}

	public static void postGCMRegistrationIdToServer(final Context context, final String registrationId) {
		GCMRegistrationId gcmRegistrationId = new GCMRegistrationId(registrationId);
		String registrationIdJson = gcmRegistrationId.toJSONString();
		trySendGCMRegistrationIdRequest(context, registrationId, registrationIdJson);
	}

	private static void trySendGCMRegistrationIdRequest(final Context context, final String registrationId,
			String registrationIdJson) {
		try {
			sendGCMRegistrationIdRequest(context, registrationId, registrationIdJson);
		} catch (ApiNotInitializedException e) {
			// Thrown when the server API has no URL set. The user sees a toast, and no id or
			// version is stored.
			Toaster.toastLong(R.string.toast_error_missing_url, "GCMRegistrationUrl");
		}
	}

	private static void sendGCMRegistrationIdRequest(final Context context, final String registrationId,
			String registrationIdJson) throws ApiNotInitializedException {
		ServerHelper.sendGCMRegistrationIdRequest(registrationIdJson, new RequestListener<BufferedReader>() {
			@Override
			public void onResponse(BufferedReader responseReader, int statusCode) {
				DebugLogger.d(" :: GCMRegistration :: RegisterGCM POST to server success");
				// The version code and id are saved only after the server accepts the id. A failed
				// request leaves the earlier stored values in place.
				PreferencesHelper.setAppVersion(getAppVersion(context));
				PreferencesHelper.setGcmRegistrationId(registrationId);
			}

			@Override
			public void onResponseFailed(Exception exception) {
				DebugLogger.w(" :: GCMRegistration :: RegisterGCM POST to server failed - " + exception.getMessage());
			}
		});
	}

	/**
	 * When the versions differ, the current code is written back, so only the first call after an
	 * update returns true. Later calls return false until the version code changes again.
	 */
	public static boolean isApplicationUpdated(Context context) {
		boolean updated = false;
		int registeredVersion = PreferencesHelper.getAppVersion();
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			PreferencesHelper.setAppVersion(currentVersion);
			updated = true;
		}
		return updated;
	}

	/**
	 * A null collection counts as empty.
	 */
	public static boolean isCollectionEmpty(Collection collection) {
		if (collection == null) {
			return true;
		}
		return collection.isEmpty();
	}

	/**
	 * Reads the application's current configuration. Undefined or square orientation makes both
	 * this method and isDeviceInLandscape return false.
	 */
	public static boolean isDeviceInPortrait() {
		Configuration configuration = PMXApplication.getInstance().getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isDeviceInLandscape() {
		Configuration configuration = PMXApplication.getInstance().getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Sorts the given list in place and returns the same reference. A null list is returned
	 * unchanged. Long.compare orders the ids without the overflow that subtracting them could
	 * cause.
	 */
	public static <DataObject extends AbstractDataObject> List<DataObject> sortById(List<DataObject> dataObjectList,
			final boolean ascending) {
		if (dataObjectList != null) {
			Collections.sort(dataObjectList, new Comparator<DataObject>() {
				public int compare(DataObject objectA, DataObject objectB) {
					if (ascending) {
						return Long.compare(objectA.getId(), objectB.getId());
					} else {
						return Long.compare(objectB.getId(), objectA.getId());
					}
				}
			});
		}
		return dataObjectList;
	}

	/**
	 * Returns false if either string is null, including when both are null.
	 */
	public static boolean equals(String currentCategoryName, String givenCategoryName) {
		return currentCategoryName != null && givenCategoryName != null && currentCategoryName.equals(givenCategoryName);
	}

	public static String tryGetAppVersionName() {
		String appVersionName;
		try {
			appVersionName = getAppVersionName();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, ":: tryGetAppVersionName ::", e);
			// The fallback is the same text as UNKNOWN.
			appVersionName = "unknown";
		}
		return appVersionName;
	}

	private static String getAppVersionName() throws PackageManager.NameNotFoundException {
		Context context = PMXApplication.getInstance().getApplicationContext();
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return pInfo.versionName;
	}

	/**
	 * Example: a branding value of 7 days gives 7 × 86400000 = 604800000 ms.
	 */
	public static long getReviewIntervalInMilliSec() {
		Integer reviewIntervalInDays = Branding.getInteger("review_interval_in_days");
		return ONE_DAY_IN_MILLISEC * reviewIntervalInDays;
	}

	/**
	 * Uses the Play Store prefix unless branding selects the Amazon store, then appends this app's
	 * package name.
	 */
	public static String getStoreUrl() {
		String packageName = PMXApplication.getInstance().getPackageName();
		String prefix = PLAYSTORE_URL_PREFIX;
		if (Branding.isAmazonAppStore()) {
			prefix = AMAZONSTORE_URL_PREFIX;
		}
		return prefix + packageName;
	}

	public static boolean isMailClientInstalled(Context context) {
		boolean installed = false;
		// A mail client is taken to be any activity that accepts ACTION_SEND with text/html.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(MIME_TEXT_HTML);

		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		if (activities.size() > 0) {
			installed = true;
		}
		return installed;
	}

	/**
	 * Returns the manifest versionCode. This method and isApplicationUpdated compare it with the
	 * stored version. A missing package is rethrown unchecked.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

}
