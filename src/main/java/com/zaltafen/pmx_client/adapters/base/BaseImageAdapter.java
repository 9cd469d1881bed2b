package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zaltafen.pmx_client.utils.io.BitmapLruCache;

/**
 * Provide a unique way to handle image loading and to update views expect images.
 * Use it when views are going to be updated, like after a click on a list.
 */
public abstract class BaseImageAdapter extends BaseAdapter //
    // begin class BaseImageAdapter
    {

  /**
   * Built once per adapter over the adapters' shared Volley request queue, with a fresh bitmap
   * cache.
   */
  protected ImageLoader mImageLoader;

  /**
   * One queue for every adapter: a queue starts dispatcher threads that run until it is stopped.
   */
  private static RequestQueue sReqQueue;

  protected Context mContext;

  private AdapterView mAdpterView;

  /**
   * Starts true so the first layout loads images; cleared only for the span of one refresh.
   */
  private boolean mShouldUpdateImage = true;

  // ======================================  Constructor  ====================================== //
  protected BaseImageAdapter(AdapterView adapterView) {
    this.mAdpterView = adapterView;
    this.mContext = adapterView.getContext();

    this.initializeImageLoader();
  }

  // ==================================  Initialize helpers  =================================== //
  private void initializeImageLoader() {
    mImageLoader = new ImageLoader(getRequestQueue(mContext), new BitmapLruCache());
  }

  /**
   * The shared queue, started by its first caller; other image adapters use it too.
   */
  public static RequestQueue getRequestQueue(Context context) {
    if (sReqQueue == null) {
      sReqQueue = Volley.newRequestQueue(context.getApplicationContext());
    }
    return sReqQueue;
  }

  // ====================================  Updater helpers  ==================================== //
  public void updateViewsExceptImages() {
    // Cleared before notifyDataSetChanged so getView calls made during this refresh can skip image
    // loading.
    mShouldUpdateImage = false;

    this.notifyDataSetChanged();
    // Order matters: the flag is restored by a posted runnable, which runs after the layout pass
    // queued by the refresh.
    this.allowImageUpdateWhenAdapterHasFinished();
  }

  // ======================================  Post helpers  ===================================== //
  private void allowImageUpdateWhenAdapterHasFinished() {
    // Posting to the view's queue delays the reset until pending layout work on that thread has
    // run.
    mAdpterView.post(new Runnable() {
      @Override
      public void run() {
        mShouldUpdateImage = true;
      }
    });
  }

  // ======================================  Getter helper  ==================================== //
  protected boolean shouldUpdateImage() {
    return mShouldUpdateImage;
  }

} // end class BaseImageAdapter
