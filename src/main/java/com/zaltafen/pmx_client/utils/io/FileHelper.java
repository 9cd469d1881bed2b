/*
 * Builds every path of the app's local storage from the files folder, fixed folder names and ids,
 * and finds finished downloads by parsing ids out of the file names in a folder. Page files are
 * stored encrypted, so each decode of a page, whether for a thumbnail, a bookmark image or a
 * clipping, reads through DecryptionInputStream. saveBitmap then writes the result as a plain
 * JPEG. Slow work runs in AutomaticInvokerTask instances through Utils.executeBackgroundTask, and
 * their listeners receive the outcome. The path methods only build strings.
 */
package com.zaltafen.pmx_client.utils.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OnBitmapSavedListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the on-disk layout below the app's files folder:
 * <pre>
 * covers/&lt;file name&gt;
 * editions/&lt;editionId&gt;/pages/&lt;pageId&gt;                 encrypted page
 * editions/&lt;editionId&gt;/pages/thumbnails/&lt;pageId&gt;
 * editions/&lt;editionId&gt;/widgets/&lt;widgetId&gt;&lt;suffix&gt;     file, or folder for zips
 * editions/&lt;editionId&gt;/clippings/&lt;widgetId&gt;.jpg       cut locally, not downloaded
 * editions/thumbnails/&lt;editionId&gt;_&lt;pageId&gt;            bookmark images
 * </pre>
 */
public class FileHelper {

    private static final String LOG_TAG = FileHelper.class.getSimpleName();

    private static final String FOLDER_EDITIONS = "editions";
    private static final String FOLDER_PAGES = "pages";
    private static final String FOLDER_WIDGETS = "widgets";
    private static final String FOLDER_CLIPPINGS = "clippings";
    private static final String FOLDER_COVERS = "covers";
    private static final String FOLDER_THUMBNAILS = "thumbnails";

    /**
     * Same width as the thumbnails requested from the server, in dp.
     */
    private static final int PAGE_THUMBNAIL_WIDTH = 100;
    private static final int BOOKMARK_IMAGE_WIDTH = 200;
    private static final int JPEG_QUALITY = 90;

    // ====================================  Paths  ============================================== //
    public static String getFilesFolderPath() {
        // App-private internal storage; every other path is built on this one.
        return PMXApplication.getInstance().getFilesDir().getPath();
    }

    public static String getEditionsFolderPath() {
        return getFilesFolderPath() + File.separator + FOLDER_EDITIONS;
    }

    public static String getPathToEdition(long editionId) {
        // Example: edition 42 gives <files>/editions/42.
        return getEditionsFolderPath() + File.separator + editionId;
    }

    public static String getPagesFolderPath(long editionId) {
        return getPathToEdition(editionId) + File.separator + FOLDER_PAGES;
    }

    private static String getWidgetsFolderPath(long editionId) {
        return getPathToEdition(editionId) + File.separator + FOLDER_WIDGETS;
    }

    public static String getPathToPage(Page page) throws EditionNotFoundException {
        // The page id alone is the file name, which lets addIdIfFinished read the id back.
        return getPagesFolderPath(page.getEditionId()) + File.separator + page.mId;
    }

    public static String getPathToPageThumbnail(Page page) throws EditionNotFoundException {
        // Thumbnails sit in a subfolder of the pages folder; the id scan skips it because its name
        // is not a number.
        return getPagesFolderPath(page.getEditionId()) + File.separator + FOLDER_THUMBNAILS
                + File.separator + page.mId;
    }

    /**
     * Clippings go to their own folder, so they are not counted as downloaded widgets.
     */
    public static String getPathToWidget(Widget widget) throws EditionNotFoundException,
            PageNotFoundException {
        // Both branches ask the widget for its edition id, which can throw before any path is
        // built.
        String folder = widget.getType() == WidgetType.IMAGE_CLIPPING
                ? getPathToEdition(widget.getEditionId()) + File.separator + FOLDER_CLIPPINGS
                : getWidgetsFolderPath(widget.getEditionId());
        return folder + File.separator + widget.mId + widget.getFileSuffix();
    }

    /**
     * Bookmark images sit outside the edition folder, so they survive deleting the edition.
     */
    public static String getPathToBookmarkImage(Bookmark bookmark) throws PageNotFoundException,
            BookmarkNotFoundException, EditionNotFoundException {
        // Example: edition 42, page 5 gives editions/thumbnails/42_5, so all bookmarks on one page
        // share one image.
        return getEditionsFolderPath() + File.separator + FOLDER_THUMBNAILS + File.separator
                + bookmark.getEditionId() + "_" + bookmark.getPageId();
    }

    public static String getPathToCover(String imageUrl) throws FileNameExtractionException {
        // Only the file name is taken from the URL, so two URLs ending in the same name map to the
        // same cover file.
        return getFilesFolderPath() + File.separator + FOLDER_COVERS + File.separator
                + Utils.extractFileName(imageUrl);
    }

    public static String getLocalFilePath(String filePath) {
        return "file://" + filePath;
    }

    // ================================  Files on disk  ========================================== //
    public static String[] getAllFiles(String folderPath) {
        // Returns null when the folder does not exist or cannot be read.
        return new File(folderPath).list();
    }

    /**
     * Ids of the finished downloads: pages for PageDownloadCallable, widgets for anything else.
     */
    public static List<Long> getIdsOfFilesOnDiskOfEdition(long editionId,
            Class<? extends DownloadCallable> downloadCallableClass) {
        // Any class other than PageDownloadCallable selects the widgets folder, not only
        // WidgetDownloadCallable.
        String folder = downloadCallableClass == PageDownloadCallable.class
                ? getPagesFolderPath(editionId) : getWidgetsFolderPath(editionId);
        List<Long> ids = new ArrayList<Long>();
        String[] fileNames = getAllFiles(folder);
        if (fileNames != null) {
            for (String fileName : fileNames) {
                addIdIfFinished(ids, fileName);
            }
        }
        return ids;
    }

    private static void addIdIfFinished(List<Long> ids, String fileName) {
        // Names ending in the in-progress suffix or in .zip are not counted.
        if (fileName.endsWith(DownloadHelper.SUFFIX_DOWNLOAD_IN_PROGESS) || fileName.endsWith(".zip")) {
            return;
        }
        // The id is the text before the first dot: "17.jpg" and "17" both give 17, while
        // "thumbnails" fails to parse and is skipped.
        int suffixStart = fileName.indexOf('.');
        try {
            ids.add(Long.valueOf(suffixStart < 0 ? fileName : fileName.substring(0, suffixStart)));
        } catch (NumberFormatException e) {
            // the thumbnails folder or a foreign file
        }
    }

    public static void getAmountOfFilesOnDiskOfEditionAsync(final long editionId,
            AutomatikInvokerTaskListener<Integer> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener) {
            @Override
            protected Integer doInBackground(Void... params) {
                // Adds finished pages and widgets; a missing folder counts as zero.
                return getIdsOfFilesOnDiskOfEdition(editionId, PageDownloadCallable.class).size()
                        + getIdsOfFilesOnDiskOfEdition(editionId, WidgetDownloadCallable.class).size();
            }
        });
    }

    public static boolean isExisting(String path) {
        return new File(path).exists();
    }

    public static boolean isFile(String path) {
        return new File(path).isFile();
    }

    public static boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Deletes a file or a whole folder; a null or missing path is ignored.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            deleteRecursively(new File(path));
        }
    }

    /**
     * Deletes children first, because File.delete removes only empty folders. A plain file has no
     * children to list, and every delete result is ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void createDirectory(String path) {
        // Also creates missing parent folders; an existing folder is left as it is.
        new File(path).mkdirs();
    }

    /**
     * @param newFileName a name only; the file stays in its folder
     */
    public static void renameFile(String oldFilePath, String newFileName) {
        File oldFile = new File(oldFilePath);
        // The new file keeps the old parent folder; the result of renameTo is not returned.
        oldFile.renameTo(new File(oldFile.getParentFile(), newFileName));
    }

    /**
     * Cancels the running downloads and deletes every edition folder in the background; bookmark
     * images are kept. The listener is called on the UI thread.
     */
    public static void deleteAndCancelAllDownloadedEditionsAsync(
            AutomatikInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground(Void... params) {
                DownloadManager downloadManager = DownloadManager.getInstance();
                // Downloads are cancelled first, so they stop before their folders are removed.
                for (long editionId : downloadManager.getDownloadingEditionIds()) {
                    downloadManager.cancelEditionDownload(editionId);
                }
                String[] folderNames = getAllFiles(getEditionsFolderPath());
                if (folderNames != null) {
                    for (String folderName : folderNames) {
                        // The thumbnails folder holds the bookmark images, which this deletion
                        // keeps.
                        if (!FOLDER_THUMBNAILS.equals(folderName)) {
                            deleteFile(getEditionsFolderPath() + File.separator + folderName);
                        }
                    }
                }
                return null;
            }
        });
    }

    // ===================================  Bitmaps  ============================================= //
    public static void createAndSavePageThumbnailAsnyc(final Page page,
            final OnBitmapSavedListener listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(
                new AutomatikInvokerTaskListener<Boolean>() {
                    @Override
                    public void onTaskFinished(Boolean isSaved) {
                        // Only a successful save calls the listener; a failure leaves it uncalled.
                        if (isSaved && listener != null) {
                            listener.onBitmapSaved();
                        }
                    }
                }) {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    createAndSaveThumbnail(getPathToPage(page), getPathToPageThumbnail(page),
                            PAGE_THUMBNAIL_WIDTH);
                    return true;
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(LOG_TAG, ":: createAndSavePageThumbnailAsnyc ::" + e, e);
                    return false;
                }
            }
        });
    }

    /**
     * The bookmark may be null (its creation failed); every failure is only logged.
     */
    public static void tryCreatePageBookmarkThumbnailAsync(final Bookmark bookmark) {
        // There is no listener, because no result is needed.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A null bookmark throws here and is caught below like any other failure.
                    Page page = new Page(bookmark.getPageId(), bookmark.getEditionId());
                    createAndSaveThumbnail(getPathToPage(page), getPathToBookmarkImage(bookmark),
                            BOOKMARK_IMAGE_WIDTH);
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(LOG_TAG, ":: tryCreatePageBookmarkThumbnailAsync ::" + e, e);
                }
                return null;
            }
        });
    }

    /**
     * Cuts the widget's rectangle (in page pixels) out of the decrypted page and saves it as JPEG.
     */
    @SuppressWarnings("deprecation")
    public static void createAndSaveClippingOfImageWidget(Widget widget) throws IOException,
            EditionNotFoundException, PageNotFoundException {
        InputStream input = new DecryptionInputStream(new FileInputStream(widget.getPagePath()));
        Bitmap clipping;
        try {
            // Allocates pixels only for the requested region, not for the whole page.
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(input, false);
            Rect region = new Rect(widget.mX, widget.mY, widget.mX + widget.mWidth,
                    widget.mY + widget.mHeight);
            // Clips the rectangle to the page: x 900 with width 300 on a page 1000 pixels wide
            // keeps 900 to 1000.
            region.intersect(0, 0, decoder.getWidth(), decoder.getHeight());
            clipping = decoder.decodeRegion(region, null);
            // Frees the decoder's native memory; the stream is still closed in finally if decoding
            // throws.
            decoder.recycle();
        } finally {
            input.close();
        }
        if (clipping == null) {
            throw new IOException("clipping could not be decoded: " + widget.mId);
        }
        // saveBitmap creates the parent folder of the widget's file path before writing the JPEG.
        saveBitmap(clipping, widget.getFilePath());
        clipping.recycle();
    }

    /**
     * Draws the (9-patch) drawable stretched to the given size.
     */
    public static Bitmap getNinepatchBitmap(Context context, int drawableResId, int width,
            int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable drawable = context.getDrawable(drawableResId);
        // The bounds set the drawn size, so a nine-patch stretches its stretchable areas to width
        // x height.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void createAndSaveThumbnail(String pagePath, String thumbnailPath, int widthDp)
            throws IOException {
        // Converts dp to pixels: 100 dp at density 2.0 gives 200 pixels.
        int width = (int) (widthDp * PMXApplication.getDisplayMetrics().density);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        // The bounds pass consumes its stream, so the pixel pass opens a new one, as the
        // decrypting stream cannot be rewound.
        decodePage(pagePath, options);
        // Doubles the sample size while the decoded width stays at least the target. Example: a
        // 1600-pixel page and a 200-pixel target go 2, 4, 8 (1600/8 = 200) and stop, since 1600/16
        // = 100 is too small.
        while (options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap page = decodePage(pagePath, options);
        if (page == null) {
            throw new IOException("page could not be decoded: " + pagePath);
        }
        // Keeps the aspect ratio: a decoded 400x600 page at width 200 gives height 300.
        int height = Math.round((float) page.getHeight() * width / page.getWidth());
        // Scales the sampled bitmap to the exact target width, with filtering.
        Bitmap thumbnail = Bitmap.createScaledBitmap(page, width, height, true);
        saveBitmap(thumbnail, thumbnailPath);
        page.recycle();
        thumbnail.recycle();
    }

    private static Bitmap decodePage(String pagePath, BitmapFactory.Options options)
            throws IOException {
        InputStream input = new DecryptionInputStream(new FileInputStream(pagePath));
        try {
            // Gives null in the bounds-only pass and for data that is not an image.
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }
    }

    private static void saveBitmap(Bitmap bitmap, String filePath) throws IOException {
        // Creates the target folder first, e.g. editions/42/clippings for the first clipping of an
        // edition.
        createDirectory(new File(filePath).getParent());
        OutputStream output = new FileOutputStream(filePath);
        try {
            // The stream is closed in finally even if compressing throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
        } finally {
            output.close();
        }
    }
}
