/*
 * Supplies a home-screen collection widget with one item per cover, reading the list of covers
 * from DatabaseHelper when the factory is created and again each time the widget data is
 * refreshed. Each item shows the cover image, title, publish date and a "free" label, and carries
 * the cover id in a fill-in intent for taps. The cover image is not downloaded here: it is decoded
 * only if a file with the name taken from the image URL already exists in the app's private file
 * storage. If it does not, the item gets no bitmap.
 */
package com.zaltafen.pmx_client.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Log entries are tagged with StackWidgetService's simple name, not this class's name.
     */
    private static final String LOG_TAG = StackWidgetService.class.getSimpleName();

    private Context mContext;
    /**
     * Replaced as a whole on every reload, so every position-based method reads the most recent
     * list.
     */
    private List<Cover> mCovers = new ArrayList<Cover>();

    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
    }

    @Override
    public void onCreate() {
        setupAllEmags();
    }

    private void setupAllEmags() {
        mCovers = DatabaseHelper.getCovers();
    }

    @Override
    public void onDestroy() {
        // Clearing the list makes getCount return 0 if the host queries the factory after it is
        // destroyed.
        mCovers.clear();
    }

    @Override
    public int getCount() {
        return mCovers.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_item_layout);

        // A null bitmap, from a missing file or a failed decode, is passed straight to the image
        // view.
        views.setImageViewBitmap(R.id.cover_image, getBitmap(mCovers.get(position).mImageUrl));
        views.setTextViewText(R.id.title, mCovers.get(position).mTitle);

        trySetPublishedAtDate(position, views);

        // A null or empty price shows the localized "free" text. Any other price sets the label to
        // an empty string, so the view never keeps a stale value.
        if (TextUtils.isEmpty(mCovers.get(position).mPrice)) {
            views.setTextViewText(R.id.free_view, mContext.getString(R.string.free));
        } else {
            views.setTextViewText(R.id.free_view, "");
        }

        Bundle extras = new Bundle();
        extras.putLong("com.zaltafen.client.stackwidget.EXTRA_EMAG_ID", mCovers.get(position).getId());

        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // The host merges this intent into the click template set for the collection, so a tap on
        // the cover delivers that cover's id under this extra key.
        views.setOnClickFillInIntent(R.id.cover_image, fillInIntent);
        return views;
    }

    /**
     * If formatting fails, the date text is not set and the error is logged.
     */
    private void trySetPublishedAtDate(int position, RemoteViews views) {
        final String publishedDay;

        try {
            publishedDay = Utils.formatDate(mCovers.get(position).mPublishedAt);
            views.setTextViewText(R.id.date, publishedDay);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: getDecryptedBitmap ::" + e.getMessage());
        }
    }

    public Bitmap getBitmap(String coverUrl) {
        Bitmap img = null;
        try {
            img = tryGetBitmap(coverUrl);
        } catch (FileNameExtractionException e) {
            Log.e(LOG_TAG, ":: getDecryptedBitmap ::" + e, e);
        }
        return img;
    }

    /**
     * Returns null when the extracted file name has no file in private storage, so nothing is
     * decoded for covers that were never saved.
     */
    private Bitmap tryGetBitmap(String url) throws FileNameExtractionException {
        final String fileName = Utils.extractFileName(url);
        return fileExists(fileName) ?
                loadFromStorage(fileName) : null;
    }

    private Bitmap loadFromStorage(String fileName) {
        FileInputStream inputStream = null;
        Bitmap imageBitmap = null;
        try {
            inputStream = mContext.openFileInput(fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565; // for saving memory
            // A sample size of 2 halves each dimension: an 800x1200 image decodes as 400x600, a
            // quarter of the pixels. RGB_565 uses 2 bytes per pixel instead of 4.
            options.inSampleSize = 2;
            imageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeInputStream(inputStream);
        }
        return imageBitmap;
    }

    private boolean fileExists(String fileName) {
        // getFileStreamPath resolves to the same private directory that openFileInput reads, so
        // this check matches the file that loadFromStorage opens.
        File file = mContext.getFileStreamPath(fileName);
        return file.exists();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // All items inflate widget_item_layout, so there is a single view type.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return mCovers.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Safe to declare only because getItemId returns the cover's own id rather than its
        // position.
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Reloads the cover list synchronously. The host then calls getCount and getViewAt again
        // against the new list.
        setupAllEmags();
    }
}
