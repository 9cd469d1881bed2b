/*
 * Supplies a toolbar list of page thumbnails arranged as two-page spreads. Row 0 holds the first
 * page alone on its right side, and each later row p pairs list entries 2p-1 and 2p; when the page
 * count is even, the final row shows only a left page. getView stores the current row's ViewHolder
 * in mHolder, and every setup helper then writes into that shared field, so a holder must be
 * resolved before any of them run. The selected page index is restored from the database after
 * construction, changed by thumbnail clicks or trySelectPageIndex, and mapped back to a row by
 * getPositionOfPageIndex to decide which row is highlighted.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts the list items in the toolbar.
 */
public class ToolbarPageAdapter extends BaseToolbarAdapter<Page> {

    private static final String LOG_TAG = ToolbarPageAdapter.class.getSimpleName();
    /**
     * Fallback height in density-independent units, used for the placeholder only when there is no
     * first page to take an aspect ratio from.
     */
    private static final int DEFAULT_PAGE_THUMBNAIL_HEIGHT = 150;

    private List<Page> mPages = new ArrayList<>();
    /**
     * Holder of the row currently being bound; the setup helpers read and write it instead of
     * taking it as a parameter.
     */
    private ViewHolder mHolder;
    private Context mContext;
    private Bitmap mPlaceHolderBitmap;
    /**
     * Holder last highlighted, so a click can clear it and highlight the clicked row without
     * rebinding the whole list.
     */
    private ViewHolder mCurrentSelectedItem;
    /**
     * Compared against Page.mIndex values; stays 0 until the stored index arrives or a page is
     * selected.
     */
    private int mSelectedPageIndex;

    public ToolbarPageAdapter(Context context, List<Page> pages, long editionId) {
        mContext = context;
        mPages = pages;
        // The placeholder must exist before the first getView, which draws it into both image
        // views of every row.
        initPlaceHolderBitmap();
        initLastSelectedPageIndex(editionId);
    }

    /**
     * The placeholder is 100dp wide and takes its height from the first page's aspect ratio. For
     * example, density 2 gives a width of 200, and a first page of 1000x1500 gives a ratio of 1.5
     * and a height of 300. With no pages the height is 150dp, which is 300 pixels at density 2.
     */
    private void initPlaceHolderBitmap() {
        float density = PMXApplication.getDisplayMetrics().density;
        int thumbnailWidth = (int) (100 * density);
        if (mPages.isEmpty()) {
            int thumbnailHeight = (int) (DEFAULT_PAGE_THUMBNAIL_HEIGHT * density);
            mPlaceHolderBitmap = FileHelper.getNinepatchBitmap(mContext, R.drawable.cover_default,
                                                               thumbnailWidth, thumbnailHeight);
        } else {
            Page page = mPages.get(0);
            // The cast to float comes before the division so the ratio is not truncated by integer
            // division.
            float ratio = (float) page.mHeight / page.mWidth;
            int thumbnailHeight = (int) (thumbnailWidth * ratio);
            mPlaceHolderBitmap = FileHelper.getNinepatchBitmap(mContext, R.drawable.cover_default,
                                                               thumbnailWidth, thumbnailHeight);
        }
    }

    /**
     * The lookup runs asynchronously, so the result arrives in the listener after construction,
     * with 0 passed along with the edition id.
     */
    private void initLastSelectedPageIndex(long editionId) {
        AsyncDatabaseHelper.getLastSelectedPageIndex(editionId, 0,
                                                     new AutomatikInvokerTaskListener<Integer>() {
                                                         @Override
                                                         public void onTaskFinished(
                                                                 Integer lastSelectedPageIndex) {
                                                             // A result of Integer.MAX_VALUE leaves the selection
                                                             // unchanged and posts no event. Otherwise the
                                                             // selection is applied and the list rebuilt before
                                                             // ScrollToPageEvent is posted, so
                                                             // getSelectedPagePosition already reflects it.
                                                             if (lastSelectedPageIndex !=
                                                                     Integer.MAX_VALUE) {
                                                                 setSelectedPageIndex(
                                                                         lastSelectedPageIndex);
                                                                 EventBusProvider.getInstance().post(
                                                                         new ScrollToPageEvent());
                                                             }
                                                         }
                                                     });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Order matters here: the holder must be resolved first because setUpListItemLayout works
        // only through mHolder.
        convertView = getViewAndInitHolder(convertView);
        setUpListItemLayout(position);

        return convertView;
    }

    /**
     * A recycled row brings its holder in its tag, and a new row is inflated with a fresh holder;
     * either way mHolder ends up pointing at this row.
     */
    private View getViewAndInitHolder(View convertView) {
        if (convertView == null) {
            convertView = inflateViewAndInitHolder();
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    private View inflateViewAndInitHolder() {
        View convertView;
        convertView = LayoutInflater.from(mContext).inflate(R.layout.toolbar_adapter_item_page,
                                                            null);
        mHolder = new ViewHolder();
        mHolder.mImageLeft = (ImageView) convertView.findViewById(
                R.id.toolbar_adapter_page_item_image_left);
        mHolder.mImageRight = (ImageView) convertView.findViewById(
                R.id.toolbar_adapter_page_item_image_right);
        mHolder.mPageNumberLeft = (TextView) convertView.findViewById(
                R.id.toolbar_adapter_page_item_left_number);
        mHolder.mPageNumberRight = (TextView) convertView.findViewById(
                R.id.toolbar_adapter_page_item_right_number);

        // The branding flag sets page-number visibility once at inflation. displayPageAtImageView
        // applies it again on each bind, because hideLeftPage and hideRightPage set INVISIBLE on
        // rows that are later recycled.
        applyBrandingSettings();

        convertView.setTag(mHolder);
        return convertView;
    }

    private void applyBrandingSettings() {
        mHolder.mPageNumberLeft.setVisibility(
                Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
        mHolder.mPageNumberRight.setVisibility(
                Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
    }

    /**
     * The placeholder is reset first so a recycled row never shows the previous row's thumbnails
     * while new ones load. Page indexes are recorded before handleSelection because its portrait
     * check reads them, and setUpPage runs last because it may hide one side.
     */
    private void setUpListItemLayout(int position) {
        setHolderDefaultBitmap();
        setHolderPageIndex(position);
        handleSelection(position);
        setUpPage(position);
    }

    private void setHolderDefaultBitmap() {
        mHolder.mImageLeft.setImageBitmap(mPlaceHolderBitmap);
        mHolder.mImageRight.setImageBitmap(mPlaceHolderBitmap);
    }

    private void setHolderPageIndex(int position) {
        // For row 0 both sides get the first page's index, so portrait selection falls through to
        // highlighting both sides.
        mHolder.mLeftPageIndex = getLeftPage(position).mIndex;
        mHolder.mRightPageIndex = getRightPage(position).mIndex;
    }

    private void handleSelection(int position) {
        // A row is highlighted when the selected index maps to its position; for example, selected
        // index 3 maps to row 2.
        if (getPositionOfPageIndex(mSelectedPageIndex) == position) {
            mHolder.setSelected(mSelectedPageIndex);
            mCurrentSelectedItem = mHolder;
        } else {
            mHolder.setLeftUnselected();
            mHolder.setRightUnselected();
        }
    }

    private void setUpPage(int position) {
        // Example: 4 pages give rows 0, 1 and 2, and row 2 has 2*2 == 4, so it shows only entry 3
        // on the left. With 5 pages row 2 is not the last item and shows entries 3 and 4.
        if (isFirstItem(position)) {
            trySetUpRightPage(position);
            hideLeftPage();
        } else if (isLastItem(position)) {
            trySetupLeftPage(position);
            hideRightPage();
        } else {
            trySetupLeftPage(position);
            trySetUpRightPage(position);
        }
    }

    private boolean isFirstItem(int position) {
        return position == 0;
    }

    /**
     * Of these calls only displayPageAtImageView can throw, and it does so after the listener,
     * number and visibility are set, so the side stays visible with the placeholder.
     */
    private void trySetUpRightPage(int position) {
        try {
            setUpRightPage(position);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetUpRightPage ::" + e, e);
        }
    }

    private void setUpRightPage(int position) throws EditionNotFoundException {
        Page page = getRightPage(position);
        setRightOnClickListener(page.mIndex, mHolder);
        setPageNumber(mHolder.mPageNumberRight, page);
        displayPageAtImageView(page, mHolder.mImageRight, mHolder.mPageNumberRight);
    }

    /**
     * Row 0 uses entry 0, and later rows use entry 2p, clamped to the last entry. With 4 pages,
     * row 2 gives 4 >= 4 and so entry 3, the same as its left page, which means both holder
     * indexes match.
     */
    private Page getRightPage(int position) {
        int pagesSize = mPages.size();
        int doubledPos = position * 2;
        return isFirstItem(position) ? mPages.get(0) : (doubledPos >= pagesSize ?
                mPages.get(pagesSize - 1) : mPages.get(doubledPos));
    }

    private void setRightOnClickListener(int pageIndex, ViewHolder holder) {
        setOnClickListener(pageIndex, holder.mImageRight, holder);
    }

    /**
     * The index and holder are captured at bind time, and each rebind replaces the listener. A
     * click updates the selection without notifyDataSetChanged: it clears only the recorded
     * holder, highlights the clicked one, then posts the index in ToolbarPageClickedEvent.
     */
    private void setOnClickListener(final int index, final ImageView clickableImage,
                                    final ViewHolder holder) {
        clickableImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedPageIndex = index;
                setOldItemUnselected();
                setClickedItemSelected();
                EventBusProvider.getInstance().post(new ToolbarPageClickedEvent(index));
            }

            private void setOldItemUnselected() {
                if (mCurrentSelectedItem != null) {
                    mCurrentSelectedItem.setLeftUnselected();
                    mCurrentSelectedItem.setRightUnselected();
                }
            }

            private void setClickedItemSelected() {
                mCurrentSelectedItem = holder;
                mCurrentSelectedItem.setSelected(index);
            }
        });
    }

    private void setPageNumber(TextView pageNumber, Page page) {
        // The label shows Page.mPosition, not the entry's place in the list.
        pageNumber.setText(String.valueOf(page.mPosition));
    }

    private void displayPageAtImageView(Page page, ImageView imageView, TextView textView)
            throws EditionNotFoundException {
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(
                Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));

        // The placeholder is passed again so the view keeps showing it while the thumbnail loads.
        BitmapLoader.loadBitmapWithAnimation(page.getThumbnailPath(), imageView,
                                             mPlaceHolderBitmap);
    }

    private void hideLeftPage() {
        // INVISIBLE rather than GONE keeps the hidden side's layout space, so the remaining page
        // keeps its place in the row.
        mHolder.mImageLeft.setVisibility(View.INVISIBLE);
        mHolder.mPageNumberLeft.setVisibility(View.INVISIBLE);
    }

    private void trySetupLeftPage(int position) {
        try {
            setUpLeftPage(position);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetupLeftPage ::" + e, e);
        }
    }

    private void setUpLeftPage(int position) throws EditionNotFoundException {
        Page page = getLeftPage(position);
        setLeftOnClickListener(page.mIndex, mHolder);
        setPageNumber(mHolder.mPageNumberLeft, page);
        displayPageAtImageView(page, mHolder.mImageLeft, mHolder.mPageNumberLeft);
    }

    private boolean isLastItem(int position) {
        // This is true only for an even page count, at row size/2; with an odd count no row
        // qualifies, and the final row shows both sides.
        return position * 2 == mPages.size();
    }

    private Page getLeftPage(int position) {
        // For rows after the first the left entry is 2p-1, so row 1 uses entry 1 and row 2 uses
        // entry 3.
        return isFirstItem(position) ? mPages.get(0) : mPages.get((position * 2) - 1);
    }

    private void setLeftOnClickListener(int pageIndex, ViewHolder holder) {
        setOnClickListener(pageIndex, holder.mImageLeft, holder);
    }

    private void hideRightPage() {
        mHolder.mImageRight.setVisibility(View.INVISIBLE);
        mHolder.mPageNumberRight.setVisibility(View.INVISIBLE);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getCount() {
        // One row holds the first page, plus one row per following pair: 1 page gives 1 row, 4
        // pages give 3, and 5 pages also give 3.
        return mPages.size() == 0 ? 0 : (mPages.size() / 2) + 1;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.PAGE;
    }

    @Override
    public boolean isEmpty() {
        // This checks for null as well as emptiness.
        return mPages == null || mPages.isEmpty();
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_pages);
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_page;
    }

    @Override
    public void setItems(List<Page> pages) {
        mPages = pages;
        // The placeholder is rebuilt because its height follows the new first page's aspect ratio.
        initPlaceHolderBitmap();
        notifyDataSetChanged();
    }

    private long getLeftPageId(int position) {
        return getLeftPage(position).mId;
    }

    private long getRightPageId(int position) {
        return getRightPage(position).mId;
    }

    /**
     * In landscape, rows are compared, so choosing the other page of the shown spread triggers no
     * rebuild. In portrait, indexes are compared because each side is highlighted separately. For
     * example, going from selected 3 to 4 maps both to row 2, so nothing changes in landscape,
     * while portrait rebinds.
     */
    public void trySelectPageIndex(int pageIndex) {
        if (Utils.isDeviceInLandscape()) {
            trySelectPageIndexLandscape(pageIndex);
        } else {
            trySelectPortraitPageIndex(pageIndex);
        }
    }

    private void trySelectPortraitPageIndex(int pageIndex) {
        if (mSelectedPageIndex != pageIndex) {
            setSelectedPageIndex(pageIndex);
        }
    }

    private void trySelectPageIndexLandscape(int pageIndex) {
        if (getPositionOfPageIndex(mSelectedPageIndex) != getPositionOfPageIndex(pageIndex)) {
            setSelectedPageIndex(pageIndex);
        }
    }

    private void setSelectedPageIndex(int pageIndex) {
        mSelectedPageIndex = pageIndex;
        // The rebind lets handleSelection move the highlight to the row of the new index.
        notifyDataSetChanged();
    }

    public int getSelectedPagePosition() {
        return getPositionOfPageIndex(mSelectedPageIndex);
    }

    /**
     * This inverts getLeftPage and getRightPage: 0 gives 0, an even n gives n/2 (a right side) and
     * an odd n gives n/2 + 1 (a left side). For example, 1 and 2 give 1, while 3 and 4 give 2.
     */
    private int getPositionOfPageIndex(int pageIndex) {
        if (pageIndex == 0) {
            return pageIndex;
        }
        if (pageIndex % 2 == 0) {
            return pageIndex / 2;
        }
        return (pageIndex / 2) + 1;
    }

    /**
     * It scans childCount rows starting at firstVisiblePosition. It rebuilds the whole list at
     * most once, as soon as one of them shows the page with the given id.
     */
    public void refreshVisiblePageThumbnails(long pageId, int firstVisiblePosition,
                                             int childCount) {
        for (int i = 0; i < childCount; ++i) {
            int position = firstVisiblePosition + i;
            long leftPageId = getLeftPageId(position);
            long rightPageId = getRightPageId(position);
            if (leftPageId == pageId || rightPageId == pageId) {
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Holds one row's views plus the page indexes that let portrait selection decide which side to
     * highlight.
     */
    private class ViewHolder {
        private ImageView mImageLeft;
        private ImageView mImageRight;
        private TextView mPageNumberLeft;
        private TextView mPageNumberRight;
        private int mRightPageIndex;
        private int mLeftPageIndex;

        public void setLeftUnselected() {
            mImageLeft.setSelected(false);
            mPageNumberLeft.setSelected(false);
        }

        public void setRightUnselected() {
            mImageRight.setSelected(false);
            mPageNumberRight.setSelected(false);
        }

        /**
         * In portrait only the side matching pageIndex is highlighted; otherwise both sides of the
         * spread always are.
         */
        public void setSelected(int pageIndex) {
            if (Utils.isDeviceInPortrait()) {
                setSelectedForPortrait(pageIndex);
            } else {
                setLeftPageSelected();
                setRightPageSelected();
            }
        }

        private void setSelectedForPortrait(int pageIndex) {
            // When both indexes are equal, as on row 0 or the clamped last row, neither branch
            // matches and both sides are highlighted.
            if (pageIndex == mLeftPageIndex && pageIndex != mRightPageIndex) {
                setLeftPageSelected();
                setRightUnselected();
            } else if (pageIndex == mRightPageIndex && pageIndex != mLeftPageIndex) {
                setRightPageSelected();
                setLeftUnselected();
            } else {
                setLeftPageSelected();
                setRightPageSelected();
            }
        }

        public void setLeftPageSelected() {
            mImageLeft.setSelected(true);
            mPageNumberLeft.setSelected(true);
        }

        public void setRightPageSelected() {
            mImageRight.setSelected(true);
            mPageNumberRight.setSelected(true);
        }
    }
}
