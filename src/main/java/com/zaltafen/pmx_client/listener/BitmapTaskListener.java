/*
 * Callback for a bitmap task: success with the bitmap, an error, or failure.
 */
package com.zaltafen.pmx_client.listener;

import android.graphics.Bitmap;

public interface BitmapTaskListener {

    public void onTaskFinishSuccess(Bitmap bitmap);

    public void onTaskError();

    public void onTaskFinishFail();
}
