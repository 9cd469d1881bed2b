/*
 * Loads an image file into an ImageView off the UI thread, through an AsyncDrawable that both
 * shows the placeholder and points to the running BitmapWorkerTask. A new request first looks up
 * the view's current task: the same file keeps it running, and a different file cancels it. The
 * task decodes a sample sized to the screen. It swaps in a 200 ms fade from transparent only if
 * the view still holds the drawable of this task. loadBitmapWithAnimation touches the view, so it
 * belongs on the UI thread.
 */
package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Loads plain (not encrypted) image files into ImageViews off the UI thread and fades them in.
 * A recycled view cancels the load it started for another file.
 */
public class BitmapLoader {

    private static final String LOG_TAG = BitmapLoader.class.getSimpleName();

    /**
     * @param placeholder shown while loading; may be null
     */
    public static void loadBitmapWithAnimation(String filePath, ImageView target,
            Bitmap placeholder) {
        // When the view is already loading this path, nothing happens, so binding the same file
        // again does not restart the decode.
        if (cancelPotentialWork(filePath, target)) {
            BitmapWorkerTask task = new BitmapWorkerTask(target, filePath);
            // The drawable is set before the task starts, so from now on getBitmapWorkerTask finds
            // the new task on this view.
            target.setImageDrawable(
                    new AsyncDrawable<BitmapWorkerTask>(target.getResources(), placeholder, task));
            Utils.executeBackgroundTask(task);
        }
    }

    /**
     * @return false if the view is already loading this file
     */
    private static boolean cancelPotentialWork(String filePath, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // A pending task with a null path never matches, so it is cancelled and replaced.
            if (task.mFilePath != null && task.mFilePath.equals(filePath)) {
                return false;
            }
            // A cancelled task does not reach onPostExecute; the isCancelled check there covers a
            // cancel that comes too late.
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                // The weak reference may already be cleared, and then the view counts as having no
                // task.
                Object task = ((AsyncDrawable<?>) drawable).getBitmapWorkerTask();
                if (task instanceof BitmapWorkerTask) {
                    return (BitmapWorkerTask) task;
                }
            }
        }
        return null;
    }

    /**
     * Decodes at the largest power-of-two sample size that still covers the screen.
     */
    private static Bitmap decodeSampledBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        DisplayMetrics metrics = PMXApplication.getDisplayMetrics();
        int inSampleSize = 1;
        // Both sides must stay at least screen size after halving. Example: a 4000x3000 image on a
        // 1080x1920 screen halves to 2000x1500; 1500 is below 1920, so inSampleSize stays 1. An
        // unreadable file reports -1 and also stays at 1.
        while (options.outWidth / (inSampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (inSampleSize * 2) >= metrics.heightPixels) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels and returns null for a missing file or one that is
        // not an image.
        return BitmapFactory.decodeFile(filePath, options);
    }

    private static class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Weak, so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> mImageViewReference;
        private final String mFilePath;

        BitmapWorkerTask(ImageView imageView, String filePath) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mFilePath = filePath;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                return decodeSampledBitmap(mFilePath);
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, ":: doInBackground ::" + e, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            // The placeholder stays if the file could not be decoded.
            if (isCancelled() || bitmap == null || imageView == null
                    || getBitmapWorkerTask(imageView) != this) {
                return;
            }
            // The fade runs from transparent, not from the placeholder.
            TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(imageView.getResources(), bitmap)
            });
            imageView.setImageDrawable(transition);
            transition.startTransition(200);
        }
    }
}
