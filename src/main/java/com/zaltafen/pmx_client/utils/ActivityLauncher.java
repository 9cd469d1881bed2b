/*
 * Static helpers that build Intents and start activities for reading covers, widget content, media
 * playback, email, sharing and store rating. Data travels to internal activities as intent extras:
 * a cover or search result is serialized to JSON by GsonHelper, and widgets are passed by their id
 * under "widget_id". External targets are reached through implicit intents and choosers, and a
 * toast is shown when a URL is invalid or no mail client exists.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;

public class ActivityLauncher {

    private static final String LOG_TAG = ActivityLauncher.class.getSimpleName();

    /**
     * The package name is appended to this prefix when opening the store page.
     */
    public static final String GOOGLE_MARKET_URL = "market://details?id=";
    public static final String AMAZON_MARKET_URL = "http://www.amazon.com/gp/mas/dl/android?p=";

    /**
     * The caller's Activity receives requestCode back in onActivityResult.
     */
    public static void launchReaderActivityForResult(Activity context, Cover cover, int requestCode) {
        Intent intent = getReaderIntent(context, cover);
        context.startActivityForResult(intent, requestCode);
    }

    private static Intent getReaderIntent(Context context, Cover cover) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("cover", GsonHelper.parseCoverToJson(cover));
        return intent;
    }

    /**
     * pageNumber is sent as the "page_index" extra; the reader decides how to interpret it.
     */
    public static void launchReaderActivityOnPageForResult(Activity context, Cover cover, int pageNumber, int requestCode) {
        Intent intent = getReaderIntent(context, cover);
        intent.putExtra("page_index", pageNumber);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Despite the method name, this opens ReaderActivity with both the cover and the search result
     * as JSON extras, and no result is requested.
     */
    public static void launchArticleActivityBySearch(Context context, Cover cover, SearchResult result) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("cover", GsonHelper.parseCoverToJson(cover));
        intent.putExtra("search_result", GsonHelper.parseSearchResultToJson(result));
        context.startActivity(intent);
    }

    private static final String PREFIX_MAILTO_URL = "mailto:";

    /**
     * Builds an ACTION_SEND intent with a single recipient and lets the user pick the app through
     * a chooser.
     */
    public static void launchMailActivity(Context context, String url) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        final String addressString;
        // replace removes every occurrence of the prefix, not only the leading one. For example
        // "mailto:a@b" becomes "a@b".
        if (url.startsWith(PREFIX_MAILTO_URL)) {
            addressString = url.replace(PREFIX_MAILTO_URL, "");
        } else {
            addressString = url;
        }

        // The wildcard type lets the chooser list apps that accept any message type.
        emailIntent.setType("message/*");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{addressString});

        context.startActivity(Intent.createChooser(emailIntent, context.getText(R.string.email_chooser_text)));
    }

    /**
     * The app name and store URL are filled into the body resource. The edition variant adds the
     * edition name between them.
     */
    public static void launchAppSharing(Context context) {
        String appName = context.getString(R.string.app_name);
        String url = Utils.getStoreUrl();
        String emailBody = context.getString(R.string.share_app_email_body, appName, url);
        launchSharing(context, emailBody);
    }

    public static void launchEditionSharing(Context context, String editionName) {
        String appName = context.getString(R.string.app_name);
        String url = Utils.getStoreUrl();
        String emailBody = context.getString(R.string.share_edition_email_body, appName, editionName, url);
        launchSharing(context, emailBody);
    }

    /**
     * Uses a plain text send intent, so any sharing app may appear in the chooser, not only mail
     * clients.
     */
    private static void launchSharing(Context context, String emailBody) {
        Intent intent = IntentHelper.getBaseSendTextIntent(emailBody);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_text)));
    }

    public static void launchMailForAppSharing(Context context) {
        String appName = context.getString(R.string.app_name);
        String url = Utils.getStoreUrl();
        String emailBody = context.getString(R.string.share_app_email_body, appName, url);
        launchMailForSharing(context, emailBody);
    }

    /**
     * Recipient is left empty, so the user fills it in within the mail app.
     */
    private static void launchMailForSharing(Context context, String emailBody) {
        String subject = context.getString(R.string.share_email_subject);
        Intent chooserIntent = IntentHelper.getEmailShareIntent("", subject, emailBody);
        launchMailWithChooser(context, chooserIntent);
    }

    /**
     * Without a mail client, the user gets a toast instead of a chooser.
     */
    private static void launchMailWithChooser(Context context, Intent intent) {
        if (Utils.isMailClientInstalled(context)) {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_text)));
        } else {
            Toaster.toastLong(R.string.toast_no_mail_configured);
        }
    }

    public static void launchMailForEditionSharing(Context context, String editionName) {
        String appName = context.getString(R.string.app_name);
        String url = Utils.getStoreUrl();
        String emailBody = context.getString(R.string.share_edition_email_body, appName, editionName, url);
        launchMailForSharing(context, emailBody);
    }

    /**
     * Invalid URLs produce a toast instead of an intent, so a malformed widget link does not reach
     * startActivity.
     */
    public static void launchExternalBrowser(Context context, String url) {
        if (URLUtil.isValidUrl(url)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } else {
            Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
        }
    }

    /**
     * The target activity loads the widget by its id, so only the id is passed along.
     */
    public static void launchWebViewActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * Throws IllegalArgumentException from getMediaFormat for any widget that is neither audio nor
     * video.
     */
    public static void launchMediaPlayer(Context context, Widget widget) throws EditionNotFoundException, PageNotFoundException {
        Intent intent = getMediaIntent(widget);
        context.startActivity(intent);
    }

    private static Intent getMediaIntent(Widget widget) throws EditionNotFoundException, PageNotFoundException {
        String mediaFormat = getMediaFormat(widget.getType());
        // The local file path is parsed as a Uri, so it needs to be in a form Uri.parse accepts.
        String url = widget.getLocalFilePath();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mediaFormat);
        return intent;
    }

    /**
     * Only AUDIO and VIDEO are mapped; every other WidgetType throws.
     */
    private static String getMediaFormat(WidgetType type) {
        String mediaFormat;
        switch (type) {
            case AUDIO:
                mediaFormat = "audio/mp3";
                break;

            case VIDEO:
                mediaFormat = "video/mp4";
                break;

            default:
                throw new IllegalArgumentException("The type of the clicked widget is neither audio nor video");
        }
        return mediaFormat;
    }

    public static void launchImageGalleryActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchImageClippingActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageClippingActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchArticleActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchWidgetActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WidgetActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * With no store app installed, ActivityNotFoundException is only logged and nothing is shown
     * to the user.
     */
    public static void tryStartMarketAppForRating(Context context) {
        try {
            startMarketAppForRating(context);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, ":: tryStartMarketAppForRating ::", e);
        }
    }

    private static void startMarketAppForRating(Context context) {
        String packageName = context.getPackageName();
        String marketUrl = Branding.isAmazonAppStore() ? AMAZON_MARKET_URL : GOOGLE_MARKET_URL;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl + packageName));
        // NO_HISTORY keeps the store page out of the back stack, and NEW_TASK allows the call with
        // a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(intent);
    }

    public static void sendRateEmail(Context context) {
        // ACTION_SENDTO with a mailto Uri is limited to email apps, and the address comes from the
        // Branding "review_email" entry.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Branding.getString("review_email"), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.rate_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.rate_email_body));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        launchMailWithChooser(context, emailIntent);
    }
}
