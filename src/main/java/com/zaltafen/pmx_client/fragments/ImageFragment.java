/*
 * Shows one image file in a zoomable view inside a retained fragment. The path is read from a
 * bundle when instantiate builds the fragment and is stored only in a field. onCreateView loads
 * that path into the view, and when no path is present it shows an error toast and finishes the
 * host activity.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.views.ImageZoomView;

public class ImageFragment extends BaseFragment {

  public final static String BUNDLE_KEY_IMAGE_PATH = "image_path";

  /**
   * Null when instantiate got no bundle or the bundle has no entry under BUNDLE_KEY_IMAGE_PATH.
   */
  private String mImagePath;

  public static ImageFragment instantiate(Context context, String name, Bundle bundle) {
    ImageFragment imageFragment = (ImageFragment) instantiate(context, name);
    // The path lives only in this field and not in the fragment arguments, so retaining the
    // instance is what keeps it across configuration changes; a fragment created any other way has
    // a null path and takes the error path.
    imageFragment.setRetainInstance(true);
    if (bundle != null) {
      imageFragment.mImagePath = bundle.getString(BUNDLE_KEY_IMAGE_PATH);
    }
    return imageFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.image_fragment, container, false);
    handleInitImageView(view);
    return view;
  }

  private void handleInitImageView(View view) {
    if (mImagePath == null) {
      handleError();
    } else {
      initImageView(view);
    }
  }

  private void handleError() {
    // The guard ensures getActivity is non-null before the toast and finish; a detached fragment
    // does nothing.
    if (isAdded()) {
      FragmentActivity activity = getActivity();
      toastShort(R.string.toast_error_image_widget);
      activity.finish();
    }
  }

  private void initImageView(View view) {
    ImageZoomView imageView = (ImageZoomView) view.findViewById(R.id.image_fragment_image_view);
    BitmapLoader.loadBitmapWithAnimation(mImagePath, imageView, null);
  }

}
