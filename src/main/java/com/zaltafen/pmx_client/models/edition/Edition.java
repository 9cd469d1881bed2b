package com.zaltafen.pmx_client.models.edition;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "editions")
public class Edition {

    public static final String LOG_TAG = Edition.class.getSimpleName();

    /**
     * Integer.MAX_VALUE cannot collide with a real page position.
     */
    public static final int PAYMENT_PAGE_ID = Integer.MAX_VALUE;

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_NUMBER_OF_PAGES = "number_of_pages";
    public static final String DB_COLUMN_PAGES_ID = "pages_id";
    public static final String DB_COLUMN_IS_PREVIEW = "is_preview";
    public static final String DB_COLUMN_CURRENT_PAGE_ID = "current_page_id";
    public static final String DB_COLUMN_IS_CUR_PAGE_PAYMENT = "is_cur_page_payment";

    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;

    @SerializedName("number_of_pages")
    @DatabaseField(columnName = DB_COLUMN_NUMBER_OF_PAGES)
    public int mNumberOfPages;

    @SerializedName("pages")
    @ForeignCollectionField(orderAscending = true, orderColumnName = Page.DB_COLUMN_POSITION, columnName = DB_COLUMN_PAGES_ID)
    private Collection<Page> mPages;

    @SerializedName("preview")
    @DatabaseField(columnName = DB_COLUMN_IS_PREVIEW)
    public boolean mIsPreview;

    @DatabaseField(columnName = DB_COLUMN_IS_CUR_PAGE_PAYMENT)
    private boolean mIsCurPagePayment;

    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_ID, foreignAutoRefresh = true, foreign = true)
    private Page mCurrentPage;

    public Edition() {
    }

    public Edition(long id) {
        mId = id;
    }

    public List<Page> getPages() {
        // Returns a copy so callers cannot change the stored collection; throws if pages were
        // never set.
        return new ArrayList<Page>(mPages);

    }

    public boolean isCurrentPageFirstPage() {
        // A missing current page counts as the first page, and so does index 1 as well as 0.
        return mCurrentPage == null || mCurrentPage.mIndex <= 1;
    }

    public boolean isCurrentPageLastPage() {
        // Assumes indexes run from zero with no gaps; with 10 pages, index 9 is last.
        return mCurrentPage != null && mCurrentPage.mIndex == mPages.size() - 1;
    }

    /**
     * The current page determines which we open next time when we enter the {@link com.zaltafen.pmx_client.activities.reader.ReaderActivity} with the current stored edition model.
     * Moreover we lookup the current page index when there is new data downloaded, filter the pages to only download everything after the current page index.
     * @param page
     */
    public void setCurrentPage(Page page) {
        mCurrentPage = page;
        // Choosing a real page always leaves the payment page.
        mIsCurPagePayment = false;
    }

    /**
     * When setting an index, it is theoretically possible, that the index is higher than the pages actually stored.
     * If it happens the current page will be set to be the payment page, see {@link #setCurrentPageToPaymentIfNeeded()}
     * @param currentPageIndex
     */
    public void setCurrentPage(int currentPageIndex) {
        // An index past the stored pages, e.g. 12 of 10, goes to the payment page only for
        // previews; otherwise the current page is unchanged.
        if (mPages.size() > currentPageIndex) {
            setCurrentPage(getPages().get(currentPageIndex));
        } else {
            setCurrentPageToPaymentIfNeeded();
        }
    }

    /**
     * Sets the current page to the payment pages. Payment pages only exist for preview edition.
     * In case it is a non-preview edition, we do nothing there.
     */
    public void setCurrentPageToPaymentIfNeeded() {
        // Reaching the end of a preview edition leads to the payment page
        if (mIsPreview) {
            setCurrentPageToPayment();
        }
    }


    public void setCurrentPageToPayment() {
        mIsCurPagePayment = true;
        // The payment page has no Page row, so it is marked by the flag while the reference is
        // cleared.
        mCurrentPage = null;
    }

    /**
     * @param positionInEdition index of the page in the edition
     * @return the page with the corresponding index
     * @throws PageNotFoundException if a page was not found with that page index
     */
    public Page getPage(int positionInEdition) throws PageNotFoundException {
        // Linear search by index, not by list position.
        for (Page page : mPages) {
            if (page.mIndex == positionInEdition) return page;
        }
        throw new PageNotFoundException(positionInEdition);
    }


    /**
     * @return current page stored in the model
     * @throws PageNotFoundException If the current page isn't set
     */
    public Page getCurrentPage() throws PageNotFoundException {
        if (mCurrentPage == null) {
            throw new PageNotFoundException();
        }
        return mCurrentPage;
    }

    public int getCurrentPageIndex(int defaultPageIndex) {
        return mCurrentPage != null ? mCurrentPage.mIndex : defaultPageIndex;
    }

    public void setPages(List<Page> pages) {
        mPages = pages;
    }

    public void deleteResources() {
        String pathToEdition = FileHelper.getPathToEdition(mId);
        FileHelper.deleteFile(pathToEdition);
        // Clearing the current page is persisted immediately, so the next open starts without one.
        deleteCurrentPage();
    }

    private void deleteCurrentPage() {
        mCurrentPage = null;
        DatabaseAdapter.getInstance().getEditionsDao().createOrUpdate(this);
    }

    public long getCurrentPageId() throws PageNotFoundException {
        if (mCurrentPage == null)
            throw new PageNotFoundException();
        return mCurrentPage.mId;
    }

    public long getPageIdOfPageNextToCurrentPage() throws PageNotFoundException {
        long curPageId = getCurrentPageId();
        final List<Page> pages = getPages();
        final int listLength = pages.size();

        int i=0;
        for (Page page : pages) {
            // The current page must have a successor; the last page throws the same as a missing
            // one.
            if (page.mId == curPageId && listLength > i+1) {
                return pages.get(i + 1).mId;
            }
            i++;
        }
        throw new PageNotFoundException("Next page to current page not found. Current pageId = " + curPageId);
    }

    public boolean isCurrentPageSet() {
        // The payment page counts as set although getCurrentPage would throw for it.
        return mCurrentPage != null || mIsCurPagePayment;
    }

    public boolean isCurPagePayment() {
        return mIsCurPagePayment;
    }

    public int getPagesCount() {
        return mPages.size();
    }

    public List<Widget> getDownloadableWidgets() throws WidgetNotFoundException {
        List<Widget> widgets = new ArrayList<Widget>();

        for (Page page : mPages) {
            for (Widget widget : page.getWidgets())
                if (widget.isDownloadableWidget())
                    widgets.add(widget);
        }

        return widgets;
    }

    public void getDownloadableFilesCountAsync(AutomatikInvokerTaskListener<Integer> downloadableFilesCountListener) {
        // Runs on a background thread and reports the count through the listener.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(downloadableFilesCountListener) {
            @Override
            protected Integer doInBackground(Void... voids) {
                Integer fileCount;
                try {
                    fileCount = getDownloadableFilesCount();
                } catch (WidgetNotFoundException e) {
                    Log.e(LOG_TAG, ":: getDownloadableFilesCountAsync ::" + e, e);
                    // Only showing page count
                    fileCount = mPages.size();
                }

                return fileCount;
            }
        });
    }

    public int getDownloadableFilesCount() throws WidgetNotFoundException {
        // One file per page image plus one per downloadable widget; 10 pages and 3 widgets give
        // 13.
        return mPages.size() + getDownloadableWidgets().size();
    }
}
