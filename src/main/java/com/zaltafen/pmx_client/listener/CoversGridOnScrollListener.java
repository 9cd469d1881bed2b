package com.zaltafen.pmx_client.listener;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.updaters.NextCoversUpdater;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.CoversUpdatedEvent;

/**
 * Fetches new covers as soon the covers grid of CoversFragment is not full and the user pulls it up to the bottom. Shows a progress bar on top if necessary while fetching new covers.<br/>
 * Covers will be fetched if all the follow requirements are all met:<br/>
 * <ul>
 * <li>a network connection is available</li>
 * <li>is at the end of the GridView</li>
 * <li>is not scrolling anymore</li>
 * </ul>
 */
public class CoversGridOnScrollListener implements AbsListView.OnScrollListener, UpdateListener<CoversContainer> {
    private static final String LOG_TAG = CoversGridOnScrollListener.class.getSimpleName();


    private static final int COVERS_BEFORE_LAST_VISIBLE = 1;

    private Context mContext;
    private Category mCurrentCategory;
    private View mProgressView;
    private FilterMode mFilterMode;

    /**
     * @param progressView    the ProgressBar to show while fetching new covers
     * @param currentCategory the current Category of the Covers will be fetched
     * @param filterMode      the filterMode as CoversFragment built its grid with
     */
    public CoversGridOnScrollListener(View progressView, Category currentCategory, FilterMode filterMode) {
        mContext = progressView.getContext();
        mProgressView = progressView;
        mCurrentCategory = currentCategory;
        mFilterMode = filterMode;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        if (shouldLoadCovers(listView, scrollState))
            tryRequestNextCoversIfNetwork();
    }

    private boolean shouldLoadCovers(AbsListView listView, int scrollState) {
        // Loading only once the scroll comes to rest keeps one fling from starting several
        // requests.
        return scrollState == OnScrollListener.SCROLL_STATE_IDLE && isValidFilterMode() && isAtEndOfGrid(listView);
    }

    private boolean isValidFilterMode() {
        // Only the ALL and CATEGORIES modes page through a category, so other modes never fetch
        // more covers.
        return mFilterMode == FilterMode.ALL || mFilterMode == FilterMode.CATEGORIES;
    }

    /**
     * Checks if covers should be fetched by calculating wether at the end of the grid is reached
     *
     * @param listView
     * @return if end is reached
     */
    private boolean isAtEndOfGrid(AbsListView listView) {
        final long coversCount = listView.getCount();

        // End of grid means the last visible position is within COVERS_BEFORE_LAST_VISIBLE of the
        // item count and more pages remain; with 20 items, position 19 or later qualifies. A null
        // category never loads.
        return mCurrentCategory != null &&
                listView.getLastVisiblePosition() >= coversCount - COVERS_BEFORE_LAST_VISIBLE &&
                mCurrentCategory.mCurrentPageNumber < mCurrentCategory.mTotalPages;
    }

    private void tryRequestNextCoversIfNetwork() {
        // Without a network nothing is requested and the progress bar stays hidden.
        if (NetworkHelper.isNetworkAvailable()) {
            // The bar is shown before the request is started, so a request that throws hides it
            // again and a callback hides it after a started request.
            showProgressBar();
            tryRequestNextCovers();
        }
    }

    private void showProgressBar() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    private void tryRequestNextCovers() {
        // Any exception, not only the declared ones, is logged and hides the progress bar instead
        // of reaching the scroll callback.
        try {
            requestNextCoversIfPossible();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRequestNextCovers ::" + e.getMessage());
            dismissProgressBar();
        }
    }

    private void requestNextCoversIfPossible() throws CategoryNotFoundException, LinkNotInJsonException {
        // A fresh updater per request, with this listener receiving its callbacks.
        new NextCoversUpdater(mCurrentCategory, this).requestUpdate();
    }

    @Override
    public void onJsonParsed(CoversContainer coversContainer) {}

    @Override
    public void onDatabaseUpdated(CoversContainer coversContainer) {
        // Posting the event lets the grid reload from the database before the bar disappears.
        EventBusProvider.getInstance().post(new CoversUpdatedEvent());
        dismissProgressBar();
    }

    private void dismissProgressBar() {
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onDatabaseUpdateFailed() {
        Toaster.toastShort(R.string.toast_error_new_cover_persisting_failed);
        dismissProgressBar();
    }

    @Override
    public void onResponseFailed(String response) {
        Toaster.toastShort(R.string.toast_error_fetching_new_covers, response);
        dismissProgressBar();
    }

    @Override
    public void onNothingDidChange() {
        // Every outcome path ends by hiding the progress bar.
        dismissProgressBar();
    }

    /**
     * Change the fields to the category and filter mode that CoversFragment now shows
     * @param currentCategory
     * @param filterMode
     */
    public void updateListener(Category currentCategory, FilterMode filterMode) {
        mCurrentCategory = currentCategory;
        mFilterMode = filterMode;
    }

    /**
     * StatesMachine update
     * @param filterMode
     */
    public void setFilterMode(FilterMode filterMode) {
        mFilterMode = filterMode;
    }

}
