/*
 * Image gallery over a widget and, when swiping is enabled in branding, every image widget of its
 * edition that is on disk. The base loads the widget and calls initViews. initViews either builds
 * a one-page ViewPager at once or loads the list in the background and builds the pager when it
 * arrives. mPosition is the shared index into mImageWidets. It is set from saved state or the
 * opened widget, updated on each page change, used for the description text and saved with the
 * instance state.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ImageWidgetFragmentPagerAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Branding;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends BaseWidgetActivity implements ViewPager.OnPageChangeListener {

    private static final String LOG_TAG = ImageGalleryActivity.class.getSimpleName();

    private static final String BUNDLE_KEY_POSITION = "page_position";

    private List<Widget> mImageWidets;

    private ViewPager mViewPager;
    private ImageWidgetFragmentPagerAdapter mViewPagerAdapter;

    private int mPosition;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_image_gallery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which may already have started the background load. The
        // callback reads mPosition, so the restored value is used when the list arrives after this
        // point.
        initSavedInstanceStateFields(savedInstanceState);
    }

    private void initSavedInstanceStateFields(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(BUNDLE_KEY_POSITION);
        }
    }

    @Override
    protected void initViews() throws Exception {
        handleInitImageWidgets();
    }

    private void handleInitImageWidgets() throws PageNotFoundException {
        if (Branding.getBoolean("reader_image_gallery_swipeable_enabled")) {
            initImageWidgetsOnDiskOfEditionAsync();
        } else {
            // Single-image mode: the list holds only the opened widget, and no position or
            // description is set here.
            mImageWidets = new ArrayList<Widget>();
            mImageWidets.add(mWidget);
            initViewPager();
        }
    }

    private void initImageWidgetsOnDiskOfEditionAsync() throws PageNotFoundException {
        showProgressCircle();
        AsyncDatabaseHelper.getImageWidgetsOnDiskOfEdition(mWidget.getEditionId(),
                new AutomatikInvokerTaskListener<List<Widget>>() {

                    @Override
                    public void onTaskFinished(List<Widget> widgets) {
                        handleShowImages(widgets);
                    }
                });
    }

    private void handleShowImages(List<Widget> widgets) {
        // The list can arrive after the user has left; a finishing activity skips building the
        // pager.
        if (!isFinishing()) {
            mImageWidets = widgets;
            dismissProgressCircle();
            initViewPager();
            handlePositionInGallery();
        }
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.activity_image_gallery_view_pager);
        mViewPagerAdapter = new ImageWidgetFragmentPagerAdapter(getSupportFragmentManager(), this,
                mImageWidets);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    private void handlePositionInGallery() {
        initPositionIfNeeded();
        selectImage();
        setDescriptionTextIfNeeded();
    }

    private void initPositionIfNeeded() {
        // 0 doubles as unset. E.g. opened on the widget at index 3, swiped to index 0 and rotated,
        // the gallery returns to index 3.
        if (mPosition == 0) {
            mPosition = getWidgetPositionInGallery();
        }
    }

    private int getWidgetPositionInGallery() {
        // Returns the first index whose id matches the opened widget, or 0 when it is not in the
        // list.
        for (int i = 0; i < mImageWidets.size(); i++) {
            if (mImageWidets.get(i).mId == mWidget.mId) {
                return i;
            }
        }
        return 0;
    }

    private void selectImage() {
        // false jumps straight to the page with no scroll animation.
        mViewPager.setCurrentItem(mPosition, false);
    }

    private void setDescriptionTextIfNeeded() {
        // An empty list has no index 0 to describe.
        if (!mImageWidets.isEmpty()) {
            setDescriptionText();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        setDescriptionText();
    }

    private void setDescriptionText() {
        TextView description = (TextView) ImageGalleryActivity.this
                .findViewById(R.id.activity_image_galery_description);
        // mPosition must be a valid index of mImageWidets.
        description.setText(mImageWidets.get(mPosition).mDescription);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in initSavedInstanceStateFields on recreation.
        outState.putInt(BUNDLE_KEY_POSITION, mPosition);
    }
}
