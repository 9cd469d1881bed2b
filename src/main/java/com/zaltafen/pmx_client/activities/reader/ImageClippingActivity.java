/*
 * Shows one image widget in a zoomable view. When the widget's file is not on disk, initViews
 * first creates and saves the clipping through FileHelper. It then loads the widget's file path
 * into the ImageZoomView, passing the decoded cover_default bitmap along.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.ImageZoomView;

import java.io.IOException;

public class ImageClippingActivity extends BaseWidgetActivity {

    private static final String LOG_TAG = ImageClippingActivity.class.getSimpleName();

    private Bitmap mDefaultBitmap;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_image_clipping;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decoded before super.onCreate, because initViews may already run there and uses the
        // placeholder.
        mDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cover_default);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() throws Exception {
        handleClippingCreation();
        initImageView();
    }

    private void handleClippingCreation() throws IOException, EditionNotFoundException,
            PageNotFoundException {
        // Checked again here because the base only downloads downloadable widgets; any widget
        // still without a file gets its clipping made locally.
        if (!mWidget.hasResourceOnDisk()) {
            // An IOException or lookup failure here leaves initViews and ends in the base error
            // path: toast and finish.
            createClipping();
        }
    }

    private void createClipping() throws IOException, EditionNotFoundException,
            PageNotFoundException {
        FileHelper.createAndSaveClippingOfImageWidget(mWidget);
    }

    private void initImageView() throws EditionNotFoundException, PageNotFoundException {
        ImageZoomView imageView = (ImageZoomView) findViewById(R.id.activity_image_clipping_image_view);
        // Runs after the clipping step, so the path points at the saved file.
        BitmapLoader.loadBitmapWithAnimation(mWidget.getFilePath(), imageView, mDefaultBitmap);
    }
}
