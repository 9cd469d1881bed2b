package com.zaltafen.pmx_client.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that remembers the task loading the real bitmap into its view, so a
 * recycled view can cancel a stale load.
 */
public class AsyncDrawable<T extends AsyncTask<?, ?, ?>> extends BitmapDrawable {

    /**
     * Weak, so the drawable held by the view does not keep the task alive.
     */
    private final WeakReference<T> mBitmapWorkerTaskReference;

    /**
     * @param bitmap the placeholder; may be null
     */
    public AsyncDrawable(Resources resources, Bitmap bitmap, T bitmapWorkerTask) {
        super(resources, bitmap);
        mBitmapWorkerTaskReference = new WeakReference<T>(bitmapWorkerTask);
    }

    /**
     * Null once the task has been collected.
     */
    public T getBitmapWorkerTask() {
        return mBitmapWorkerTaskReference.get();
    }
}
