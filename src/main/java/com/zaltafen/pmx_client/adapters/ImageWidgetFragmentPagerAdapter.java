/*
 * Creates one ImageFragment for each image widget in the list given at construction. Each fragment
 * gets the widget's file path as an argument.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.zaltafen.pmx_client.fragments.ImageFragment;
import com.zaltafen.pmx_client.models.edition.Widget;

import java.util.List;

/**
 * Pager adapter of the image gallery: one ImageFragment per image widget.
 */
public class ImageWidgetFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private static final String LOG_TAG = ImageWidgetFragmentPagerAdapter.class.getSimpleName();

    private final Context mContext;
    /**
     * Held as given; getCount and getItem read it directly, so changes to it must be followed by
     * notifyDataSetChanged.
     */
    private final List<Widget> mImageWidgets;

    public ImageWidgetFragmentPagerAdapter(FragmentManager fragmentManager, Context context, List<Widget> imageWidgets) {
        super(fragmentManager);
        mContext = context;
        mImageWidgets = imageWidgets;
    }

    /**
     * A widget whose file path cannot be resolved gets no path; the fragment then reports the error.
     */
    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        try {
            bundle.putString(ImageFragment.BUNDLE_KEY_IMAGE_PATH, mImageWidgets.get(position).getFilePath());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getItem ::" + e, e);
        }
        // The path goes in the arguments bundle, so a fragment recreated by the system still gets
        // it.
        return ImageFragment.instantiate(mContext, ImageFragment.class.getName(), bundle);
    }

    @Override
    public int getCount() {
        // One page for each widget, e.g. three widgets give pages 0 to 2.
        return mImageWidgets.size();
    }
}
