/*
 * Decodes one or two encrypted page images in the background and puts the result into an
 * ImageZoomView. doInBackground picks a path by device orientation: portrait decodes the first
 * non-null path, and landscape draws two pages side by side on one canvas. Both paths first read
 * only the bounds, cap the size at MAX_BITMAP_SIZE, and tell the view its scale before the full
 * decode. One Options object is changed in sequence, from bounds-only to full decode, so the order
 * of steps matters. Errors are kept in mException and reported in onPostExecute, and the static
 * helpers let callers find or cancel the task bound to a view.
 */
package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.exceptions.LoadBitmapException;
import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.DecryptionInputStream;
import com.zaltafen.pmx_client.views.ImageZoomView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 *
 * AsyncTask used to load the Bitmaps into the {@code ImageZoomView}.
 *
 */
public class PageBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

  /**
   * Constants to determine the used IN_SAMPLE_SIZE. Full resolution and half.
   */
  public static final int IN_SIZE_FULL = 1;
  /**
   * Used as inSampleSize, so 2 decodes at about half width and half height.
   */
  public static final int IN_SIZE_MEDIUM = 2;

  private static final String LOG_TAG = PageBitmapWorkerTask.class.getSimpleName();
  /**
   * Upper limit in pixels for each side of the decoded result; in landscape it applies to the
   * combined width of both pages.
   */
  private static final int MAX_BITMAP_SIZE = 2048;

  private final WeakReference<ImageZoomView> mImageViewReference;
  /**
   * Set only in doInBackground; if non-null, onPostExecute reports failure instead of showing a
   * bitmap.
   */
  private Exception mException;
  private OnPageLoadedListener mListener;
  /**
   * Stays null until doInBackground runs, which cancelPotentialWork reads as a task that can be
   * cancelled.
   */
  private String mImagePath = null;
  private int mCanvasBackgroundColor = Color.WHITE;
  /**
   * Also decides mIsHighQuality on the view once the bitmap is shown.
   */
  private final int mInSampleSize;
  private final boolean mAnimate;

  public PageBitmapWorkerTask(ImageZoomView imageView, int inSampleSize, boolean animate) {
    mImageViewReference = new WeakReference<ImageZoomView>(imageView);
    mInSampleSize = inSampleSize;
    mAnimate = animate;
    // The background colour is read once here and fills the landscape canvas behind the pages.
    mCanvasBackgroundColor = PreferencesHelper.getReaderBackgroundColor();
  }

  @Override
  protected Bitmap doInBackground(String... params) {
    try {
      // params[0] may be null in a two-page call; the decode code then falls back to params[1].
      mImagePath = params[0]; // uri

      return decodeSampledBitmapFromDisk(params);

    } catch (FileNotFoundException e) {
      mException = e;
      Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
    } catch (OutOfMemoryError e) {
      // OutOfMemoryError is not an Exception, so it is wrapped to make it fit mException and the
      // same failure report.
      mException = new LoadBitmapException("OutOfMemoryError");
      Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
    } catch (LoadBitmapException e) {
      mException = e;
      Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
    } catch (Exception e) {
      mException = e;
      Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
    }
    return null;
  }

  private Bitmap decodeSampledBitmapFromDisk(String... pageUri) throws FileNotFoundException,
      LoadBitmapException {

    BitmapFactory.Options options = createBitmapOptions();

    // In portrait only one path is needed, the first non-null one; the landscape path reads both
    // entries, so callers pass at least two there.
    return Utils.isDeviceInPortrait() ? decodePortraitBitmap(
        pageUri[0] != null ? pageUri[0] : pageUri[1], options) : decodeLandscapeBitmap(options,
        pageUri);
  }

  private Options createBitmapOptions() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = mInSampleSize;
    // RGB_565 uses two bytes per pixel instead of four and drops alpha, which halves memory for
    // opaque pages.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    return options;
  }

  @SuppressWarnings("deprecation")
  private Bitmap decodePortraitBitmap(String pageUri, Options options) throws FileNotFoundException,
      LoadBitmapException {
    Bitmap bitmap = null;

    try {
      ImageZoomView imageView = mImageViewReference.get();

      // only decode the bounds to read the dimensions
      options.inJustDecodeBounds = true;
      // Both reads run with inJustDecodeBounds set, so they only fill outWidth and outHeight and
      // return no bitmap. Each read opens and closes its own stream.
      Pair<Integer, Integer> originalDimension = getOriginalDimensions(pageUri, options);
      Pair<Integer, Integer> newDimension = getDimensionForOption(pageUri, options);

      boolean isToLarge = false;
      // Each side is checked on its own; for example 1800x2400 at full size is too large because
      // its height passes 2048.
      if (newDimension.first > MAX_BITMAP_SIZE || newDimension.second > MAX_BITMAP_SIZE) {
        isToLarge = true;
      }

      if (isToLarge) {
        newDimension = cropBitmapPortraitDimensions(newDimension);
      }

      // This throws LoadBitmapException if the view has been collected, which stops the work
      // before the costly full decode.
      setImageViewNewScaleAndDimension(imageView, originalDimension, newDimension);

      // Must be reset before decoding, or decodePage would again fill only the bounds and return
      // no bitmap.
      options.inJustDecodeBounds = false;
      options.inPurgeable = true;

      if (isToLarge) {
                /*
                 * Note: The final bitmap is scaled to the cropped dimensions, which the image scale
                 * of the view was calculated from.
                 */
        return Bitmap.createScaledBitmap(decodePage(pageUri, options), newDimension.first,
            newDimension.second, true);
      }

      return decodePage(pageUri, options);

    } catch (OutOfMemoryError e) {
      Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
      // create new bitmap in lower quality
      bitmap = getBitmapInLowerQuality(pageUri, options);
    }

    return bitmap;
  }

  private Pair<Integer, Integer> cropBitmapPortraitDimensions(Pair<Integer, Integer> dimens) {
    // Portrait cropping pins the longer side to MAX_BITMAP_SIZE and scales the other by the same
    // ratio. For example, 1500x3000 becomes 1024x2048 and 3000x1500 becomes 2048x1024.
    float factor = (float) MAX_BITMAP_SIZE / (float) Math.max(dimens.first, dimens.second);
    int width = dimens.first > dimens.second ? MAX_BITMAP_SIZE : (int) (dimens.first * factor);
    int height = dimens.first > dimens.second ? (int) (dimens.second * factor) : MAX_BITMAP_SIZE;
    return new Pair<Integer, Integer>(width, height);
  }

  private Bitmap decodeLandscapeBitmap(Options options, String... pageUri)
      throws FileNotFoundException, LoadBitmapException {

    ImageZoomView imageZoomView = mImageViewReference.get();

    // only decode the bounds to read the dimensions
    options.inJustDecodeBounds = true;
    Pair<Integer, Integer> originalDimension =
        getOriginalDimensions(pageUri[0] != null ? pageUri[0] : pageUri[1], options);
    Pair<Integer, Integer> newDimension =
        getDimensionForOption(pageUri[0] != null ? pageUri[0] : pageUri[1], options);

    boolean isToLarge = false;
    // The width is doubled because two pages of this size sit side by side; 1100x1500 counts as
    // too large since 2200 exceeds 2048.
    if (newDimension.first * 2 > MAX_BITMAP_SIZE || newDimension.second > MAX_BITMAP_SIZE) {
      isToLarge = true;
    }

    if (isToLarge) {
      newDimension = cropBitmapLandscapeDimensions(newDimension);
    }

    // The scale is based on the width of one page, not the combined width.
    setImageViewNewScaleAndDimension(imageZoomView, originalDimension, newDimension);

    return getDoublePageBitmap(options, newDimension, pageUri);
  }

  private Pair<Integer, Integer> getOriginalDimensions(String pageUri, Options options)
      throws FileNotFoundException {
    // The caller's sample size is saved and restored, so the next bounds read and the full decode
    // still use mInSampleSize.
    int tmpInSampleSize = options.inSampleSize;

    options.inSampleSize = IN_SIZE_FULL;
    Pair<Integer, Integer> originalDimension = getDimensionForOption(pageUri, options);
    options.inSampleSize = tmpInSampleSize;

    return originalDimension;
  }

  private void setImageViewNewScaleAndDimension(ImageZoomView imageView,
      Pair<Integer, Integer> originalDimension, Pair<Integer, Integer> newDimension)
      throws LoadBitmapException {

    if (imageView == null) {
      throw new LoadBitmapException("ImageView was null");
    }

    imageView.setOriginalImageDimensions(originalDimension.first, originalDimension.second);
    // Only the width of the sized page is passed, so the view's scale follows the capped width,
    // not the file's width.
    imageView.calcOriginalImageScale(newDimension.first);
  }

  private Bitmap getDoublePageBitmap(Options options, Pair<Integer, Integer> newDimension,
      String[] pageUri) throws FileNotFoundException {
    options.inJustDecodeBounds = false;
    options.inPurgeable = true;
    // The canvas is two page widths wide; both pages share newDimension, which came from the first
    // non-null path, so the second page is stretched to the same size.
    Bitmap bitmap =
        Bitmap.createBitmap(newDimension.first * 2, newDimension.second, Bitmap.Config.RGB_565);

    if (bitmap != null) {
      Canvas canvas = new Canvas(bitmap);
      // The fill shows through where a page path is null and drawPage draws nothing.
      canvas.drawColor(mCanvasBackgroundColor);

      drawPage(pageUri[0], options, newDimension.first, newDimension.second, canvas, true);
      drawPage(pageUri[1], options, newDimension.first, newDimension.second, canvas, false);
    }
    return bitmap;
  }

  private Pair<Integer, Integer> cropBitmapLandscapeDimensions(Pair<Integer, Integer> dimens) {
    // The scale factor comes from the doubled width, so each page becomes 1024 wide and the height
    // shrinks by the same ratio. For example, 1200x1600 gives a factor of about 0.853, so the page
    // becomes 1024x1365. A page whose height is longer than the doubled width is pinned to
    // MAX_BITMAP_SIZE in height instead, for example 500x4000 becomes 256x2048.
    float factor = (float) MAX_BITMAP_SIZE / (float) Math.max(dimens.first * 2, dimens.second);
    boolean isWide = dimens.first * 2 >= dimens.second;
    int width = isWide ? MAX_BITMAP_SIZE / 2 : (int) (dimens.first * factor);
    int height = isWide ? (int) (dimens.second * factor) : MAX_BITMAP_SIZE;
    return new Pair<Integer, Integer>(width, height);
  }

  private Pair<Integer, Integer> getDimensionForOption(String pageUri, Options options)
      throws FileNotFoundException {

    // The returned bitmap is ignored; with inJustDecodeBounds set, the call only fills outWidth
    // and outHeight. Those depend on inSampleSize, so 3000x4000 at sample size 2 reads as about
    // 1500x2000.
    decodePage(pageUri, options);

    return new Pair<Integer, Integer>(options.outWidth, options.outHeight);
  }

  private Bitmap getBitmapInLowerQuality(String pageUri, Options options)
      throws FileNotFoundException {
    // This changes the shared options object, so any later decode that uses it also runs at half
    // resolution.
    options.inSampleSize = IN_SIZE_MEDIUM;
    return decodePage(pageUri, options);
  }

  /**
   * Decodes the encrypted page file at path; its streams are closed also when the decode throws.
   */
  private Bitmap decodePage(String path, Options options) throws FileNotFoundException {
    FileInputStream inputStream = new FileInputStream(path);
    DecryptionInputStream decryptionInputStream = new DecryptionInputStream(inputStream);
    try {
      // Decryption happens while streaming, so the plain image never has to be written to disk
      // before BitmapFactory reads it.
      return BitmapFactory.decodeStream(decryptionInputStream, null, options);
    } finally {
      tryToCloseStreams(inputStream, decryptionInputStream);
    }
  }

  private void drawPage(String path, Options options, int width, int height, Canvas canvas,
      boolean isFirst) throws FileNotFoundException, OutOfMemoryError {

    Paint paint = new Paint();
    paint.setFilterBitmap(true);

    // A null path or a zero size leaves that half of the canvas filled with the background colour.
    if (path == null || width <= 0 || height <= 0) {
      return;
    }

    Bitmap page = decodePage(path, options);

    if (page != null) {
      // The scaled copy replaces the reference, so only the copy is recycled afterwards and the
      // first decoded bitmap is left to the garbage collector.
      page = Bitmap.createScaledBitmap(page, width, height, true);
      if (page != null && !page.isRecycled()) {
        // The first page is drawn at x=0 and the second at x=width, which splits the canvas into
        // its left and right halves.
        canvas.drawBitmap(page, isFirst ? 0 : width, 0, paint);
      }
    }

    // A decode or scale that throws skips the recycle.
    recycleBitmaps(page);
  }

  private void recycleBitmaps(Bitmap page) {
    if (page != null) {
      page.recycle();
    }
  }

  private void tryToCloseStreams(FileInputStream fis, DecryptionInputStream eis) {

    try {
      // The wrapper is closed before the file stream it reads from.
      eis.close();
      fis.close();
    } catch (IOException e) {
      Log.e(LOG_TAG, "::drawPage:: " + e.getMessage(), e);
    }
  }

  /**
   * @param imageView Any imageView
   * @return Retrieve the currently active work task (if any) associated with this imageView. null
   *         if there is no such task.
   */
  public static PageBitmapWorkerTask getBitmapWorkerTask(ImageZoomView imageView) {
    if (imageView != null) {
      Drawable drawable = imageView.getDrawable();
      // The view's drawable is an AsyncDrawable only while a load is pending; once a real bitmap
      // is set, this returns null.
      if (drawable instanceof AsyncDrawable) {
        AsyncDrawable pageAsyncDrawable = (AsyncDrawable) drawable;
        return (PageBitmapWorkerTask) pageAsyncDrawable.getBitmapWorkerTask();
      }
    }
    return null;
  }

  /**
   * @param data The uri of the image.
   * @param imageView The ImageView that the picture is put into
   * @return false if a task for the same uri is already running, true otherwise
   */
  public static boolean cancelPotentialWork(String data, ImageZoomView imageView) {
    boolean result = true;

    final PageBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

    if (bitmapWorkerTask != null) {
      String bitmapData = bitmapWorkerTask.mImagePath;

      // A different path cancels the old task. The same path keeps the old task and returns false.
      // If the old task has a path but data is null, that also returns false and nothing is
      // cancelled.
      if (bitmapData != null && data != null && !bitmapData.equals(data)) {
        bitmapWorkerTask.cancel(true);
      } else if (bitmapData == null) {
        // A task whose doInBackground has not yet started has no path to compare, so it is always
        // cancelled.
        bitmapWorkerTask.cancel(true);
      } else {
        result = false;
      }
    }
    return result;
  }

  public void setOnPageLoadedListener(OnPageLoadedListener listener) {
    mListener = listener;
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    // Failure is checked first, so a stored exception is reported even if the task was cancelled.
    // A null bitmap without an exception passes both checks and then changes nothing.
    if (!checkIfBitmapLoadingFailed() && !checkIfTaskWasCancelled(bitmap)) {
      trySetImageBitmap(bitmap);
    }
  }

  private boolean checkIfTaskWasCancelled(Bitmap bitmap) {
    if (isCancelled() && bitmap != null) {
      // The bitmap of a cancelled task is recycled here because no view will ever hold it.
      bitmap.recycle();
      return true;
    }
    return false;
  }

  private boolean checkIfBitmapLoadingFailed() {
    if (mException != null) {
      invokePageLoadingFailed();
      return true;
    }
    return false;
  }

  private void trySetImageBitmap(Bitmap bitmap) {
    if (bitmap != null) {
      ImageZoomView imageView = mImageViewReference.get();
      PageBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

      // The bitmap is set only if the view's pending drawable still points at this task, so a
      // stale task cannot overwrite a view that was rebound to a newer load.
      if (this == bitmapWorkerTask && imageView != null) {
        setImageBitmap(imageView, bitmap);
      }
    }
  }

  private void setImageBitmap(ImageZoomView imageView, Bitmap bitmap) {
    if (bitmap != null) {
      if (mAnimate) {
        setImageBitmapAnimated(imageView, bitmap);
      } else {
        imageView.setImageBitmap(bitmap);
      }

      // The drawing cache is turned off after the new bitmap is set, which avoids keeping a second
      // cached copy of a large page.
      disableDrawingCache(imageView);

      // A bitmap loaded at sample size 2 marks the view as not high quality, so callers can later
      // load the full version.
      imageView.mIsHighQuality = mInSampleSize == IN_SIZE_FULL;
    } else {
      invokePageLoadingFailed();
    }

    // This runs after the view has its new drawable, so the listener sees the updated view.
    invokePageBitmapLoaded(imageView);
  }

  private void disableDrawingCache(ImageZoomView imageView) {
    // As we don't need the Cache make sure it won't be created
    imageView.setDrawingCacheEnabled(false);
    imageView.destroyDrawingCache();
  }

  private void setImageBitmapAnimated(ImageZoomView imageView, Bitmap bitmap) {
    final TransitionDrawable td =
        new TransitionDrawable(new Drawable[] {
            new ColorDrawable(Color.TRANSPARENT),
            new BitmapDrawable(PMXApplication.getInstance().getResources(), bitmap)
        });

    imageView.setImageDrawable(td);
    // The fade runs from transparent to the page over 200 milliseconds.
    td.startTransition(200);
  }

  private void invokePageLoadingFailed() {
    if (mListener != null) {
      mListener.onPageLoadingFailed();
    }
  }

  private void invokePageBitmapLoaded(ImageZoomView imageView) {
    if (mListener != null) {
      mListener.onPageBitmapLoaded(imageView);
    }
  }
}
