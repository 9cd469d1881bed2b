/*
 * Hosts the page reader. It reads the cover from the launching intent, loads the edition from the
 * database and shows its pages in a pager. In portrait each pager position is one page; in
 * landscape position 0 holds page 0 alone and each later position holds a pair. Selecting a page
 * stores its index, updates bookmark, payment and download-priority state, and one second later
 * animates widgets and reloads the page at full quality. While resumed, the fragment listens on
 * the event bus for edition results, downloads, hotzone clicks and toolbar navigation, and it
 * receives bitmap load results through the OnPageLoadedListener callbacks.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.PageBitmapWorkerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.pmx_client.views.DownloadProgressBar;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.PmxBookmarkButton;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.server.communication.tools.ETagCache;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

public class ReaderFragment extends BaseFragment implements OnPageLoadedListener, ViewPager.OnPageChangeListener {

    private static final String LOG_TAG = ReaderFragment.class.getSimpleName();

    /**
     * State and data
     */
    private Cover mCover;
    /**
     * Null until tryInitEdition finds the edition in the database or
     * handleResponseFromDownloadManager installs one from an edition event; it also holds the
     * current page that most of the selection logic reads.
     */
    private Edition mEdition;
    /**
     * Counts low quality reload attempts after failed page loads; handleReloadLowQualityImage
     * allows two retries and then resets it to 0.
     */
    private int mPageLoadFailedCounter;
    /**
     * Read once in onCreateView; every index and position conversion and the load checks use this
     * stored value instead of asking the device again.
     */
    private boolean mIsPortrait;
    /**
     * Holds the previous pager scroll state, because onPageScrollStateChanged writes it only after
     * the new state has been handled.
     */
    private int mScrollState;
    /**
     * Pending one-shot task from startDelayedActions, kept so the next page selection can cancel
     * it before scheduling a new one.
     */
    private TimerTask mDelayedActionsTask;
    /**
     * A java.util.Timer runs its tasks on its own background thread, which is why the scheduled
     * work has to hop back to the UI thread before it touches views.
     */
    private final Timer mDelayedActionsTimer = new Timer();

    /**
     * Views
     */
    private SlidingMenu mSlidingMenu;
    /**
     * Stays null until initDownloadProgressBar receives the file count; until then
     * updateDownloadProgressBar(int) does nothing.
     */
    private DownloadProgressBar mDownloadProgressBar;
    private ReaderPageViewAdapter mViewPagerAdapter;
    private PmxBookmarkButton mBookmarkButton;
    /**
     * Made visible only in preview mode on pages other than the payment page, by
     * handlePaymentButtonVisibility.
     */
    private View mJumpToPaymentButton;
    private PmxViewPager mViewPager;

    private DownloadManager mDownloadManager;

    private View mLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared download manager, used to ask whether downloads are running, to raise page
        // priority and to start single page downloads.
        mDownloadManager = DownloadManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view becomes the fragment's root and is the only
        // place later lookups search.
        mLayout = inflater.inflate(R.layout.reader_fragment, null);

        mIsPortrait = Utils.isDeviceInPortrait();

        // Order matters: the cover from the intent supplies the edition id for the database
        // lookup, and the edition has to be loaded before initViews hands it to the pager adapter.
        initIntentExtras();
        tryInitEdition();
        initViews();

        return mLayout;
    }

    /** Database **/

    private void tryInitEdition() {
        try {
            // When the edition is not stored yet, mEdition stays null and the reader waits for an
            // EditionParsedEvent or EditionDidNotChangeEvent to supply it.
            mEdition = DatabaseHelper.getEdition(mCover.mEditionId);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryInitEdition ::" + e.getMessage());
        }
    }

    /** Extras **/

    private void initIntentExtras() {
        if (isAdded()) {
            // The cover arrives as JSON under the "cover" extra; without extras, or when the
            // fragment is not added, mCover stays null.
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                String coverAsString = extras.getString("cover");
                mCover = GsonHelper.parseCoverFromJson(coverAsString);
            }
        }
    }

    /** Views **/

    private void initViews() {
        // The pager is set up before the sliding menu, which registers it as an ignored view, and
        // before the adapter is attached to it.
        initBackgroundColor();
        initBookmarkButton();
        initViewPager();
        initSlidingMenu();
        initViewPagerAdapter();
        initJumpToPaymentButton();
    }

    private void initBackgroundColor() {
        mLayout.findViewById(R.id.reader_fragment_container).setBackgroundColor(PreferencesHelper.getReaderBackgroundColor());
    }

    private void initBookmarkButton() {
        mBookmarkButton = (PmxBookmarkButton) mLayout.findViewById(R.id.page_bookmark_button);
    }

    private void initSlidingMenu() {
        mSlidingMenu = ((ReaderActivity) getActivity()).getSlidingMenu();
        // Touches on the pager are excluded from the sliding menu, so page swipes are not taken as
        // menu drags.
        mSlidingMenu.addIgnoredView(mViewPager);
    }

    private void initViewPager() {
        mViewPager = (PmxViewPager) mLayout.findViewById(R.id.pager);
        // The fragment itself receives the pager's scroll state and page selection callbacks.
        mViewPager.setOnPageChangeListener(this);
    }

    private void initViewPagerAdapter() {
        // mEdition may still be null at this point; refreshViewPager later passes the adapter the
        // edition through refreshEdition once it arrives.
        mViewPagerAdapter = new ReaderPageViewAdapter(getFragmentManager(), mContext, mEdition);
        mViewPagerAdapter.setOnInteractionChangedListener(new OnInteractionChangedListener() {

            @Override
            public void onZoomChanged(ZoomMode mode) {
                mBookmarkButton.animateIfAllowed(mode);
                // Paging works only while zoomed out, so panning inside a zoomed page does not
                // swipe to another page.
                mViewPager.setPagingEnabled(mode.equals(ZoomMode.ZOOMED_OUT));
            }

        });

        mViewPager.setAdapter(mViewPagerAdapter);
    }

    private void initJumpToPaymentButton() {
        mJumpToPaymentButton = mLayout.findViewById(R.id.reader_jump_to_payment_page_button);
    }

    /** Lifecycle **/

    @Override
    public void onResume() {
        super.onResume();

        // The subscription lasts from onResume to onPause, so events posted while the fragment is
        // paused never reach it.
        EventBusProvider.getInstance().register(this);
        // Refreshes the bar on return, since downloads may have progressed while the fragment was
        // paused.
        updateDownloadProgressBar();
    }

    /** Page selection 'n display **/

    private void selectPageByIndex(int pageIndex) {
        int position = convertPageIndexToViewPagerPosition(pageIndex);
        mViewPager.setCurrentItem(position);
    }

    /**
     * In landscape, page 0 is alone and then the pairs (1,2), (3,4) and so on follow, so an index
     * maps to the position of its pair. Page 4 is even, so 4/2 gives 2; page 3 is odd, so 3/2 + 1
     * gives 2; both land on position 2. Portrait returns the index unchanged.
     */
    private int convertPageIndexToViewPagerPosition(int pageIndex) {
        if (!mIsPortrait) {
            if (pageIndex == 0) {
                pageIndex = 0;
            } else if (pageIndex % 2 == 0) {
                pageIndex = pageIndex / 2;
            } else {
                pageIndex = pageIndex / 2 + 1;
            }
        }

        return pageIndex;
    }

    /** Pager Listener callbacks **/

    @Override
    public void onPageScrollStateChanged(int state) {
        // handleScrollState runs before mScrollState is overwritten, so isScrollStateSettling sees
        // the state before this one. An idle that follows a settle is therefore recognised.
        handleScrollState(state);
        mScrollState = state;
    }

    private void handleScrollState(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            handleOpenMenu();
        }
    }

    /**
     * Toggles the sliding menu when scrolling goes idle. It does not toggle if the idle state
     * follows a settle, on the first page, or in preview mode.
     */
    private void handleOpenMenu() {
        if (!isScrollStateSettling() && mEdition.getCurrentPageIndex(0) > 0 && !isPreview()) {
            mSlidingMenu.toggle();
        }
    }

    private boolean isScrollStateSettling() {
        return mScrollState == ViewPager.SCROLL_STATE_SETTLING;
    }

    private boolean isPreview() {
        // Without an edition the reader is never treated as a preview.
        return mEdition != null && mEdition.mIsPreview;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Selection updates run right away; the widget animation and high quality reload are
        // deferred by startDelayedActions.
        setPageSelected(position);
        startDelayedActions();
    }

    private void setPageSelected(int viewPagerPosition) {
        // The database stores a page index, not a pager position: in landscape, position 3 is
        // saved as page 5.
        AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId, convertViewPagerPositionToPageIndex(viewPagerPosition));

        // Runs first because the payment, bookmark, download priority and analytics steps below
        // all read the edition's current page.
        setPageToEditionByPosition(viewPagerPosition);
        handlePaymentPageIfPossible();
        handlePaymentButtonVisibility();
        setToolbarPageSelected(viewPagerPosition);
        setPageToHighPriorityDownloadIfNeeded();
        handleLogFlurryEventShowPage();
    }

    /** OnPageChange, and sub methods **/

    private void setPageToEditionByPosition(int viewPagerPosition) {
        int pageIndex = convertViewPagerPositionToPageIndex(viewPagerPosition);
        mEdition.setCurrentPage(pageIndex);
    }

    /**
     * Inverse of convertPageIndexToViewPagerPosition in landscape: a position p above 0 gives its
     * left page 2p - 1, so position 2 gives page 3 and position 0 stays page 0. Portrait positions
     * are page indexes.
     */
    private int convertViewPagerPositionToPageIndex(int viewPagerPosition) {
        if (!mIsPortrait) {
            viewPagerPosition = viewPagerPosition == 0 ? 0 : viewPagerPosition * 2 - 1;
        }

        return viewPagerPosition;
    }

    private void handlePaymentPageIfPossible() {
        if (mEdition != null) {
            handlePaymentPage();
        }
    }

    private void handlePaymentPage() {
        // On the payment page the bookmark button and the jump-to-payment button are hidden. Any
        // other page recomputes the bookmark button's position, visibility and selected state.
        if (mEdition.isCurPagePayment()) {
            mBookmarkButton.hide();
            handleSetPaymentTitleToOpenedBySearch();
            hideJumpToPaymentButton();
            handleLogPaymentPage();
        } else {
            handleBookmarkButton();
        }
    }

    private void hideJumpToPaymentButton() {
        mJumpToPaymentButton.setVisibility(View.GONE);
    }

    private void handleSetPaymentTitleToOpenedBySearch() {
        if (isOpenedBySearch()) {
            setPaymentTitleToOpenedBySearch();
        }
    }

    private void setPaymentTitleToOpenedBySearch() {
        // The payment page shows a search-specific title; notifyDataSetChanged makes the adapter
        // rebuild its pages with it.
        mViewPagerAdapter.setPaymentPageTitle(R.string.paymentpage_search_text);
        mViewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the "search_result" extra without removing it, so this is true only until
     * getSearchResultFromIntent consumes the extra.
     */
    private boolean isOpenedBySearch() {
        boolean isOpened = false;

        Activity activity = getActivity();
        if (activity != null) {
            String searchResultAsJson = activity.getIntent().getStringExtra("search_result");
            if (!TextUtils.isEmpty(searchResultAsJson)) {
                isOpened = true;
            }
        }

        return isOpened;
    }

    private void handleLogPaymentPage() {
        // The analytics event records whether the payment page was reached from a search result or
        // by sliding through pages.
        FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, isOpenedBySearch() ? "search" : "pageSlide");
    }

    private void handleBookmarkButton() {
        handleBookmarkPositionInLandscape();
        showBookmarkButtonIfAllowed();
        tryHandleBookmarkSelectionAsync();
    }

    private void handleBookmarkPositionInLandscape() {
        // The button sits in a different spot when the landscape view shows the final page,
        // otherwise in its normal position.
        if (isLastPageInLandscape()) {
            mBookmarkButton.setLastPagePosition();
        } else {
            mBookmarkButton.setNormalPagePosition();
        }
    }

    private boolean isLastPageInLandscape() {
        // Excludes a page that is both first and last, so a single page edition keeps the normal
        // position.
        return !mIsPortrait && mEdition.isCurrentPageLastPage() && !mEdition.isCurrentPageFirstPage();
    }

    public void showBookmarkButtonIfAllowed() {
        mBookmarkButton.showIfAllowed();
    }

    public void tryHandleBookmarkSelectionAsync() {
        try {
            handleBookmarkSelectionAsync();
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleBookmarkSelectionAsync ::", e);
        }
    }

    private void handleBookmarkSelectionAsync() throws PageNotFoundException {
        // The answer arrives asynchronously and is applied to the button whenever it comes back,
        // for the page that was current at call time.
        AsyncDatabaseHelper.isPageBookmarked(mEdition.getCurrentPage(), new AutomatikInvokerTaskListener<Boolean>() {

            @Override
            public void onTaskFinished(Boolean isBookmarked) {
                mBookmarkButton.setSelected(isBookmarked);
            }

        });
    }

    private void handlePaymentButtonVisibility() {
        // The shortcut to the payment page makes sense only in a preview and is pointless while
        // already on it.
        if (isPreview() && !mEdition.isCurPagePayment()) {
            mJumpToPaymentButton.setVisibility(View.VISIBLE);
        } else {
            mJumpToPaymentButton.setVisibility(View.GONE);
        }
    }

    private void setToolbarPageSelected(int position) {
        // Toolbar subscribers receive a page index, not a pager position.
        EventBusProvider.getInstance().post(new PageSelectedEvent(convertViewPagerPositionToPageIndex(position)));
    }

    private void setPageToHighPriorityDownloadIfNeeded() {
        // Priority changes are requested only while the download manager reports a running
        // download for this edition.
        if (mDownloadManager.isDownloadRunning(mEdition.mId)) {
            trySetPageToHighPriorityDownload();
        }
    }

    private void trySetPageToHighPriorityDownload() {
        try {
            setPageToHighPriorityDownload(mEdition.getCurrentPageId());
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetPageToHighPriorityDownload ::" + e, e);
        }
    }

    private void setPageToHighPriorityDownload(long pageId) throws PageNotFoundException {
        // download both pages on landscape
        if (mIsPortrait) {
            mDownloadManager.setPageToHighPriority(pageId);
        } else {
            mDownloadManager.setPageToHighPriority(pageId);
            // In landscape one position shows two pages, so the neighbouring page gets high
            // priority as well.
            mDownloadManager.setPageToHighPriority(mEdition.getPageIdOfPageNextToCurrentPage());
        }
    }


    private void handleLogFlurryEventShowPage() {
        // The timed event of the previously shown page ends on every selection; a new page event
        // is logged only for pages other than the payment page.
        FlurryHelper.endTimedEvent("reader_show_page");

        if (!mEdition.isCurPagePayment()) {
            FlurryHelper.logReaderEvent("reader_show_page", mEdition);
        }
    }

    /**
     * Any earlier task is cancelled first; cancelling one that has already run does nothing. Each
     * call then schedules a fresh one-shot task on the fragment's Timer one second later, so
     * swiping through pages quickly does not queue up widget animations and high quality loads for
     * pages that are no longer shown.
     */
    private void startDelayedActions() {
        if (mViewPagerAdapter != null) {
            if (mDelayedActionsTask != null) {
                mDelayedActionsTask.cancel();
            }

            mDelayedActionsTask = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer thread, so the actual work is passed on to the UI thread.
                    animateWidgetsAndLoadHighQualityPageOnUIThread();
                }

            };


            mDelayedActionsTimer.schedule(mDelayedActionsTask, 1000);
        }
    }

    private void animateWidgetsAndLoadHighQualityPageOnUIThread() {
        // The fragment may have been detached during the one second delay, so nothing is posted
        // when it is no longer added.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    animateWidgetsAndLoadHighQualityPage();
                }

            });
        }
    }

    // run on UI Thread
    private void animateWidgetsAndLoadHighQualityPage() {
        // Takes whatever fragment is current when the task fires; after quick swipes that is the
        // last selected page.
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        if (fragment != null) {
            fragment.animateWidgetsControls();

            // Skips the reload when the full quality bitmap is already shown. Sample size 1 marks
            // the full quality load, and passing this fragment as listener lets the outcome reach
            // onPageBitmapLoaded or onPageLoadingFailed.
            if (!fragment.mImageView.mIsHighQuality) {
                loadBitmapWithListener(fragment, 1, false);
            }
        }
    }

    /**
     * Used when no onPageSelected arrives for the page shown first, so bookmark state and the
     * delayed actions still start.
     */
    private void handlePageSelectedIfNeeded() {
        tryHandleBookmarkSelectionAsync();
        startDelayedActions();
    }

    /** OnPageLoadedListener callbacks **/

    @Override
    public void onPageBitmapLoaded(ImageZoomView pageImage) {
        hidePageProgressContainer();
        // The button position is computed once, from the first page bitmap that finishes loading;
        // later loads leave it alone.
        handleBookmarkButtonPosition(pageImage);
        // Search results from the launching intent are handled here and after edition events;
        // whichever runs first consumes the extra and the other finds nothing.
        handleIfOpenedBySearch();
    }

    public void hidePageProgressContainer() {
        PageFragment currentFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
        if (currentFragment != null) {
            currentFragment.handleEmptyPageViewsVisibility();
        }
    }

    private void handleBookmarkButtonPosition(ImageZoomView pageImage) {
        if (!mBookmarkButton.isPositionSet()) {
            mBookmarkButton.calcPosition(pageImage);
            handleBookmarkPositionInLandscape();

            handleBookmarkButtonInAnimation();
        }
    }

    private void handleBookmarkButtonInAnimation() {
        // No entrance animation on the payment page, where the button stays hidden.
        if (!mEdition.isCurPagePayment()) {
            mBookmarkButton.animateInIfAllowed();
        }
    }

    private void handleIfOpenedBySearch() {
        SearchResult searchResult = getSearchResultFromIntent();
        if (searchResult != null) {
            setPaymentTitleToOpenedBySearch();
            handleSearchResultDisplay(searchResult);
        }
    }

    private SearchResult getSearchResultFromIntent() {
        SearchResult result = null;

        if (isAdded()) {
            Intent intent = getActivity().getIntent();
            String searchResultAsJson = intent.getStringExtra("search_result");

            if (!TextUtils.isEmpty(searchResultAsJson)) {
                result = GsonHelper.parseSearchResultFromJson(searchResultAsJson);
                // Removing the extra makes the search result apply only once; later bitmap loads
                // or edition refreshes find no extra and do nothing.
                intent.removeExtra("search_result");
            }
        }

        return result;
    }

    @SuppressWarnings("rawtypes")
    private void handleSearchResultDisplay(SearchResult searchResult) {
        // The pager moves to the result's page first, then the article opens, then the hotzone is
        // animated on whichever fragment the adapter reports as current right after the move.
        selectPageByIndex(searchResult.mPageIndex);
        handleOpenArticleActivity(searchResult.mTextWidgetId);
        showTextHotzoneOfSearchResult(searchResult);
    }

    @SuppressWarnings("unchecked")
    private void showTextHotzoneOfSearchResult(SearchResult searchResult) {
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
        if (fragment != null) {
            fragment.animateSearchResult(searchResult.mTextWidgetId);
        }
    }

    private void handleOpenArticleActivity(long widgetId) {
        // The article view opens only when the branding flag enables text mode, the fragment is
        // attached and no edition update is running.
        if (Branding.getBoolean("reader_text_mode_enabled") && isAdded() && !mDownloadManager.isEditionUpdaterRunning()) {
            ActivityLauncher.launchArticleActivity(mContext, widgetId);
            FlurryHelper.logOpenTextEvent(mEdition, widgetId);
        }
    }

    @Override
    public void onPageLoadingFailed() {
        handleReloadLowQualityImage();
    }

    private void handleReloadLowQualityImage() {
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
        // After a failed load, up to two retries run at sample size 2 with no listener, so a
        // failing retry does not call back here. The counter goes 0 to retry, 1 to retry, and at 2
        // it resets to 0 without retrying, which lets a later failure retry again.
        if (mPageLoadFailedCounter < 2 && fragment != null) {
            mPageLoadFailedCounter++;
            loadBitmapWithoutListener(fragment, 2, false);
        } else {
            mPageLoadFailedCounter = 0;
        }
    }

    /** Content update callbacks **/

    private void showShortToast(int stringResId) {
        toastShort(stringResId);
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        // A freshly parsed edition and an unchanged one go through the same handling.
        handleResponseFromDownloadManager(event.mEdition);
    }

    private void handleResponseFromDownloadManager(final Edition editionInDownload) {
        // Events for editions other than the one this cover opened are ignored.
        if (editionInDownload.mId == mCover.mEditionId) {
            hideReaderProgessContainer();
            // The edition is installed before the payment button, progress bar and search
            // handling, because all three read mEdition.
            setEditionAndRefreshViewPager(editionInDownload);
            handlePaymentButtonVisibility();
            initDownloadProgressBar();
            handleIfOpenedBySearch();
        }
    }

    public void hideReaderProgessContainer() {
        mLayout.findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
    }

    public void setEditionAndRefreshViewPager(Edition edition) {
        // Runs before mEdition is replaced, so the old edition's current page carries over into
        // the new one. On the first load mEdition is null, getCurrentPage throws
        // EditionNotFoundException, and the general catch only logs it.
        trySetCurrentPageToEdition(edition);

        mEdition = edition;
        refreshViewPager();
    }

    private void trySetCurrentPageToEdition(Edition edition) {
        try {
            edition.setCurrentPage(getCurrentPage());
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::" + e.getMessage());
            // At this point handlePaymentPageIfPossible still sees the old edition; the new
            // edition then gets setCurrentPageToPaymentIfNeeded.
            handlePaymentPageIfPossible();
            edition.setCurrentPageToPaymentIfNeeded();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::", e);
        }
    }

    private Page getCurrentPage() throws PageNotFoundException, EditionNotFoundException {
        if (mEdition == null) {
            throw new EditionNotFoundException();
        }

        return mEdition.getCurrentPage();
    }

    private void refreshViewPager() {
        // The adapter receives the edition before any page is selected, so the target position
        // exists in the pager.
        mViewPagerAdapter.refreshEdition(mEdition);
        setInitialCurrentPageIfNeeded();
        handleCurrentPageSelection();
        handleFirstPageInitialisation();
    }

    private void setInitialCurrentPageIfNeeded() {
        if (!mEdition.isCurrentPageSet()) {
            // Without a stored current page the edition starts at position 0, which is page 0 in
            // either orientation.
            setPageToEditionByPosition(0);
        }
    }

    private void handleCurrentPageSelection() {
        int pageIndex = getCurrentPageIndex();
        persistPageIndexIfZero(pageIndex);
        selectPageByIndex(pageIndex);
    }

    private int getCurrentPageIndex() {
        // An explicit "page_index" extra wins, and -1 means none was given. Otherwise the payment
        // page maps to index getPagesCount() and any other page to the edition's current index.
        // Example in landscape with 20 pages on the payment page: index 20 becomes position 10.
        int pageIndex = getPageIndexFromIntent(-1);
        if (pageIndex <= -1) {
            pageIndex = mEdition.isCurPagePayment() ? mEdition.getPagesCount() : mEdition.getCurrentPageIndex(0);
        }

        return pageIndex;
    }

    private int getPageIndexFromIntent(int defaultIndex) {
        if (isAdded()) {
            Intent intent = getActivity().getIntent();
            defaultIndex = intent.getIntExtra("page_index", defaultIndex);
            // The extra is removed after reading, so the requested index applies only to the first
            // selection and later calls return the default.
            intent.removeExtra("page_index");
        }

        return defaultIndex;
    }

    private void persistPageIndexIfZero(int pageIndex) {
        if (pageIndex == 0) {
            // Page 0 is written both to the edition and to the database, matching what
            // setPageSelected stores for other pages.
            mEdition.setCurrentPage(0);
            AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId, 0);
        }
    }

    private void handleFirstPageInitialisation() {
        // Calls getCurrentPageIndex again; the intent extra is gone by now, so this reads the
        // edition state. Selecting position 0 while the pager already shows it may not fire
        // onPageSelected, so bookmark state and delayed actions are started here.
        if (getCurrentPageIndex() == 0) {
            handlePageSelectedIfNeeded();
        }
    }

    private void initDownloadProgressBar() {
        // The maximum is the edition's count of downloadable files. The bar is looked up and sized
        // only once that count arrives, and is then filled with the count already on disk.
        mEdition.getDownloadableFilesCountAsync(new AutomatikInvokerTaskListener<Integer>() {

            @Override
            public void onTaskFinished(Integer filesCount) {
                mDownloadProgressBar = (DownloadProgressBar) mLayout.findViewById(R.id.reader_download_progress_bar);
                mDownloadProgressBar.setMax(filesCount);
                updateDownloadProgressBar();
            }

        });
    }

    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
        handleResponseFromDownloadManager(event.mEdition);
    }

    @Subscribe
    public void onEditionPersistingFailed(EditionPersistingFailedEvent event) {
        toastLong(R.string.toast_error_persist_edition_failed);
        // Drops the cached ETag kept for the cover's edition request URL, so the next request for
        // this edition goes out without that tag.
        ETagCache.removeETag(mCover.mEditionRequestUrl);
    }

    @Subscribe
    public void onEditionRequestFailed(EditionRequestFailedEvent event) {
        toastLong(R.string.toast_error_edition_request_failed, event.mMessage);
        // Same cleanup as after a persisting failure, with the request's error message shown in
        // the toast.
        ETagCache.removeETag(mCover.mEditionRequestUrl);
    }

    /** Download callbacks **/

    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        if (belongsEventToCurrentEdition(event)) {
            handleDownloadedPage();
        }
    }

    private boolean belongsEventToCurrentEdition(DownloadEvent event) {
        boolean belongs = false;

        try {
            // Any exception from getEditionId is logged and the event is treated as belonging to
            // another edition.
            if (mEdition != null && event.getEditionId() == mEdition.mId) {
                belongs = true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: belongsEventToCurrentEdition ::", e);
        }

        return belongs;
    }

    private void handleDownloadedPage() {
        refreshPage();
        updateDownloadProgressBar();
    }

    @SuppressWarnings("unchecked")
    private void refreshPage() {
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
        if (fragment != null) {
            // A finished page download animates the widgets and, if the full quality image is not
            // showing yet, starts a full quality load now that the file may be on disk.
            fragment.animateWidgetsControls();

            if (!fragment.isHighQualityLoaded()) {
                loadBitmapWithListener(fragment, 1, false);
            }
        }
    }

    public void loadBitmapWithListener(PageFragment fragment, int inSampleSize, boolean animate) {
        loadBitmap(fragment, inSampleSize, animate, this);
    }

    @SuppressWarnings("unchecked")
    private void loadBitmap(PageFragment fragment, int inSampleSize, boolean animate, OnPageLoadedListener listener) {
        // Loads only when the current orientation's disk check and cancelPotentialWork pass and
        // the page fragment is attached.
        if (isAllowedToLoadPage(fragment) && fragment.isAdded()) {
            ImageZoomView imageView = fragment.mImageView;

            PageBitmapWorkerTask task = new PageBitmapWorkerTask(imageView, inSampleSize, animate);
            task.setOnPageLoadedListener(listener);

            // The placeholder keeps the current picture visible while the task decodes the new
            // one.
            Bitmap placeHolderBitmap = createPlaceHolderBitmap(imageView);

            // The placeholder drawable wraps the task, so the image view holds a reference to its
            // running load.
            AsyncDrawable<PageBitmapWorkerTask> pageAsyncDrawable = new AsyncDrawable<PageBitmapWorkerTask>(getResources(), placeHolderBitmap, task);
            imageView.setImageDrawable(pageAsyncDrawable);

            // A measure spec of 0 is UNSPECIFIED with size 0, so the view measures itself at its
            // own desired size with the new drawable.
            imageView.measure(0, 0);

            // The second path is null when the position shows a single page.
            Utils.executeBackgroundTask(task, fragment.mPrimeImagePath, fragment.mSecondImagePath);
        }
    }

    private void loadBitmapWithoutListener(PageFragment fragment, int inSampleSize, boolean animate) {
        loadBitmap(fragment, inSampleSize, animate, null);
    }

    private Bitmap createPlaceHolderBitmap(ImageZoomView imageView) {
        Bitmap placeHolderBitmap = null;

        // With no drawable there is nothing to copy and null is returned. The drawing cache is
        // tried first; if it yields nothing, the view is drawn into a new RGB_565 bitmap of its
        // current size.
        if (imageView.getDrawable() != null) {
            imageView.setDrawingCacheEnabled(true);
            placeHolderBitmap = imageView.getDrawingCache(true);

            if (placeHolderBitmap == null) {
                try {
                    placeHolderBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(placeHolderBitmap);
                    imageView.draw(canvas);
                } catch (OutOfMemoryError e) {
                    Log.e(LOG_TAG, "OutOfMemoryError while loading placeholder bitmap");
                } catch (Exception e) {
                    // Bitmap.createBitmap throws IllegalArgumentException when width or height is
                    // 0, as happens before the first layout.
                    Log.e(LOG_TAG, "Error while loading placeholder bitmap - width or height was <= 0");
                }
            }
        }

        return placeHolderBitmap;
    }

    private boolean isAllowedToLoadPage(PageFragment fragment) {
        return mIsPortrait ? isAllowedToLoadPageInPortrait(fragment) : isAllowedToLoadPageInLandscape(fragment);
    }

    /* Portrait */

    private boolean isAllowedToLoadPageInPortrait(PageFragment fragment) {
        boolean isAllowed = true;

        // A null path counts as on disk; only a path that does not point to an existing file
        // blocks the load.
        boolean isFirstPageOnDisk = fragment.mPrimeImagePath != null && !FileHelper.isFile(fragment.mPrimeImagePath) ?
                false : true;

        // cancelPotentialWork is called on every check, before either result is used, so it runs
        // even when the file is missing.
        boolean cancelPotentialWork = PageBitmapWorkerTask.cancelPotentialWork(fragment.mPrimeImagePath, fragment.mImageView);

        // only the first image has to be on disk to load the page in portrait
        if (!isFirstPageOnDisk || !cancelPotentialWork) {
            isAllowed = false;
        }

        return isAllowed;
    }


    /* Landscape */

    private boolean isAllowedToLoadPageInLandscape(PageFragment fragment) {
        boolean isAllowed = true;

        boolean isFirstPageOnDisk = fragment.mPrimeImagePath != null && !FileHelper.isFile(fragment.mPrimeImagePath) ?
                false : true;

        boolean cancelPotentialWork = PageBitmapWorkerTask.cancelPotentialWork(fragment.mPrimeImagePath, fragment.mImageView);

        // With no prime image, the load is allowed only when cancelPotentialWork passes and, if an
        // edition exists, the current page is the first page. With only a prime image it must be
        // on disk; with two images both must be. cancelPotentialWork must pass in every case.
        if (fragment.mPrimeImagePath == null) {
            if (mEdition == null) {
                isAllowed = cancelPotentialWork;
            } else if (!mEdition.isCurrentPageFirstPage() || !cancelPotentialWork) {
                isAllowed = false;
            }
        } else {
            if (fragment.mSecondImagePath == null) {
                if (!isFirstPageOnDisk || !cancelPotentialWork) {
                    isAllowed = false;
                }
            } else {
                boolean isSecondPageOnDisk = FileHelper.isFile(fragment.mSecondImagePath);

                if (!isFirstPageOnDisk || !isSecondPageOnDisk || !cancelPotentialWork) {
                    isAllowed = false;
                }
            }
        }

        return isAllowed;
    }

    private void updateDownloadProgressBar() {
        // Does nothing without an edition; the count of files on disk is fetched asynchronously.
        if (mEdition != null) {
            FileHelper.getAmountOfFilesOnDiskOfEditionAsync(mEdition.mId, new AutomatikInvokerTaskListener<Integer>() {

                @Override
                public void onTaskFinished(Integer filesOnDisk) {
                    updateDownloadProgressBar(filesOnDisk);
                }

            });
        }
    }

    private void updateDownloadProgressBar(int progress) {
        if (mDownloadProgressBar != null) {
            // The bar hides when the files on disk equal its maximum: with a maximum of 40, 40
            // hides the bar, while 25 shows it and animates to 25.
            if (progress == mDownloadProgressBar.getMax()) {
                mDownloadProgressBar.hide();
            } else {
                mDownloadProgressBar.show();
                mDownloadProgressBar.animateProgress(progress);
            }
        }
    }

    @Subscribe
    public void onPageDownloadFailed(PageDownloadFailedEvent event) {}

    @Subscribe
    public void onWidgetDownloaded(WidgetDownloadedEvent event) {
        if (belongsEventToCurrentEdition(event)) {
            // Only downloads of the shown edition move its progress bar.
            handleDownloadedWidget(event);
        }
    }

    private void handleDownloadedWidget(WidgetDownloadedEvent event) {
        updateDownloadProgressBar();
    }

    @Subscribe
    public void onWidgetDownloadFailed(WidgetDownloadFailedEvent event) {}

    @Subscribe
    public void onHotzoneClicked(HotzoneClickEvent event) {
        tryOpenWidget(event.getWidgetId());
    }

    private void tryOpenWidget(long widgetId) {
        try {
            openWidget(DatabaseHelper.getWidget(widgetId));
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, " :: tryOpenWidget :: ", e);
        }
    }

    private void openWidget(Widget widget) {
        // Video views on the current page are removed before any widget that is not a video opens.
        removeAllVideoViewsIfNeeded(widget);

        switch (widget.getType()) {
            case TEXT:
                handleOpenArticleActivity(widget.mId);
                break;

            case IMAGE:
                openImageGallery(widget);
                break;

            case IMAGE_CLIPPING:
                openImageClipping(widget);
                break;

            case VIDEO:
                tryOpenVideo(widget);
                break;

            case AUDIO:
                tryOpenAudio(widget);
                break;

            case CLASSIC:
            case GALLERY:
            case MAPS:
                openWidgetActivity(widget);
                break;

            case PAGE:
                tryHandlePageLink(widget);
                break;

            case URL_INTERN:
            case URL_EXTERN:
            case FACEBOOK:
            case TWITTER:
            case YOUTUBE:
                handleUrlWidget(widget);
                break;

            case EMAIL:
                openMailActivity(widget);
                break;

            // Unknown types fall back on the content: a valid URL opens the web view, a path
            // ending in index.html opens the widget activity, and anything else shows a not-found
            // toast.
            default:
                handleDefaultWidget(widget);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void removeAllVideoViewsIfNeeded(Widget widget) {
        if (widget.getType() != WidgetType.VIDEO) {
            PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
            fragment.removeAllVideoViewsIfNeeded();
        }
    }

    private void openImageGallery(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchImageGalleryActivity(mContext, widget.mId);
            FlurryHelper.logOpenImageEvent("page", mEdition, widget.mId);
        }
    }

    private void openImageClipping(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchImageClippingActivity(mContext, widget.mId);
            FlurryHelper.logWidgetEvent(mEdition, widget);
        }
    }

    private void tryOpenVideo(Widget widget) {
        try {
            openVideo(widget);
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenVideo ::", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void openVideo(Widget widget) throws WidgetNotFoundException {
        mViewPagerAdapter.getCurrentFragment(PageFragment.class).handleVideoView(widget);
        FlurryHelper.logWidgetEvent(mEdition, widget);
    }

    private void tryOpenAudio(Widget widget) {
        try {
            openAudio(widget);
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenAudio ::", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void openAudio(Widget widget) throws WidgetNotFoundException {
        mViewPagerAdapter.getCurrentFragment(PageFragment.class).handleAudioView(widget);
        FlurryHelper.logWidgetEvent(mEdition, widget);
    }

    private void openWidgetActivity(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchWidgetActivity(mContext, widget.mId);

            FlurryHelper.logWidgetEvent(mEdition, widget);
            // The widget activity still opens without a network; the toast only warns that its
            // content may not load.
            showToastIfNoNetwork(R.string.toast_no_network_for_classic_widget);
        }
    }

    private void showToastIfNoNetwork(int stringResId) {
        if (!NetworkHelper.isNetworkAvailable()) {
            toastLong(stringResId);
        }
    }

    private void tryHandlePageLink(Widget widget) {
        try {
            handlePageLink(widget);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryHandlePageLink :: widget content is not a long: " + widget.mContent, e);
            Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
        }
    }

    private void handlePageLink(Widget widget) throws NumberFormatException {
        // The content holds the target page id as a decimal long. Anything else raises
        // NumberFormatException, which tryHandlePageLink turns into a corrupt-widget toast.
        trySelectPageById(Long.valueOf(widget.mContent));
        FlurryHelper.logWidgetEvent(mEdition, widget);
    }

    private void trySelectPageById(long pageId) {
        try {
            selectPageById(pageId);
        } catch (PageNotFoundException e) {
            // A page id missing from the database only has an effect in a preview, where the pager
            // jumps to the payment page; otherwise nothing happens.
            jumpToPaymentPageIfPreview();
        }
    }

    private void jumpToPaymentPageIfPreview() {
        if (isPreview()) {
            jumpToPaymentPage();
        }
    }

    private void selectPageById(long pageId) throws PageNotFoundException {
        Page page = DatabaseHelper.getPage(pageId);
        // Page ids are resolved to their stored index, which is then converted to a pager
        // position.
        selectPageByIndex(page.mIndex);
    }

    private void handleUrlWidget(Widget widget) {
        if (isAdded()) {
            // External browser widgets pass the raw content, while the in-app web view gets the
            // widget id.
            if (widget.isExternalBrowserWidget()) {
                ActivityLauncher.launchExternalBrowser(mContext, widget.mContent);
            } else {
                ActivityLauncher.launchWebViewActivity(mContext, widget.mId);
            }

            FlurryHelper.logWidgetEvent(mEdition, widget);
        }
    }

    private void openMailActivity(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchMailActivity(mContext, widget.mContent);
            FlurryHelper.logWidgetEvent(mEdition, widget);
        }
    }

    private void handleDefaultWidget(Widget widget) {
        String widgetContent = widget.mContent;

        if (URLUtil.isValidUrl(widgetContent)) {
            launchWebViewActivity(widget);
        } else if (isPathToIndexHtml(widgetContent)) {
            openWidgetActivity(widget);
        } else {
            toastShort(R.string.toast_widget_not_found);
        }
    }

    private void launchWebViewActivity(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchWebViewActivity(mContext, widget.mId);
        }
    }

    private boolean isPathToIndexHtml(String widgetContent) {
        return widgetContent.endsWith("index.html");
    }

    /** ToolbarFragment callbacks **/


    @Subscribe
    public void onToolbarImageItemClick(ToolbarImageItemClickEvent event) {
        selectPageByIndex(event.mPageIndex);
    }

    @Subscribe
    public void onToolbarBookmarkItemClick(ToolbarBookmarkItemClickEvent event) {
        selectPageByIndex(event.mPageIndex);
    }

    @Subscribe
    public void onHotzoneClickMissed(HotzoneClickMissedEvent event) {
        // A tap that hits no hotzone highlights the hotzones only when the user preference enables
        // it.
        if (PreferencesHelper.isHotzonesHighlightedEnabled()) {
            showHotzonesAndAnimateControls();
            FlurryHelper.logReaderEvent("reader_hotzone_highlight", mEdition);
        }
    }

    public void showHotzonesAndAnimateControls() {
        @SuppressWarnings("unchecked")
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        if (fragment != null) {
            fragment.animateHotzones();
            fragment.animateWidgetsControls();
        }
    }

    @Subscribe
    public void onToolbarSearchResultClicked(ToolbarSearchResultClickedEvent event) {
        handleSearchResultDisplay(event.mSearchResult);
    }

    @Subscribe
    public void onToolbarPageClicked(ToolbarPageClickedEvent event) {
        selectPageByIndex(event.mPageIndex);
    }

    @Subscribe
    public void onPurchaseSuccess(PurchaseSuccessEvent event) {
        selectPageByIndex(0); // jumps to first page
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume.
        EventBusProvider.getInstance().unregister(this);
    }

    /** Click callbacks **/

    public void startCurrentPageDownload() {
        // The download is requested before the progress container is shown; download failures are
        // only logged.
        tryDownloadCurrentPage();
        showPageProgressContainer();
    }

    private void tryDownloadCurrentPage() {
        try {
            handlePageDownload();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: onClickDownloadPage ::", e);
        }
    }

    private void handlePageDownload() throws Exception {
        Page currentPage = mEdition.getCurrentPage();
        mDownloadManager.downloadSeperatePageAsync(currentPage);

        // Landscape pairs page i with i + 1 for i above 0, so current page 3 also downloads page
        // 4, while page 0 is shown alone. This checks the device orientation at call time, not
        // mIsPortrait.
        if (Utils.isDeviceInLandscape() && currentPage.mIndex > 0) {
            Page secondPage = mEdition.getPage(currentPage.mIndex + 1);
            mDownloadManager.downloadSeperatePageAsync(secondPage);
        }
    }

    public void showPageProgressContainer() {
        @SuppressWarnings("unchecked")
        PageFragment currentFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        // show the progress container of the current page
        currentFragment.handleShowProgressContainer();
    }

    public void tryTogglePageBookmarkedAsync() {
        try {
            togglePageBookmarkedAsync(mEdition.getCurrentPage());
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryTogglePageBookmarkedAsync ::", e);
        }
    }

    private void togglePageBookmarkedAsync(final Page page) {
        // The button flips at once, before the database answers; the callbacks below query the
        // stored state again and set the button to match.
        mBookmarkButton.setSelected(!mBookmarkButton.isSelected());

        // The stored state decides the action: a bookmarked page loses its bookmark, any other
        // page gets one.
        AsyncDatabaseHelper.isPageBookmarked(page, new AutomatikInvokerTaskListener<Boolean>() {

            @Override
            public void onTaskFinished(Boolean isBookmarked) {
                if (isBookmarked) {
                    unsetPageBookmarkedAsync(page);
                } else {
                    setPageBookmarkedAsync(page);
                }
            }

        });
    }

    private void unsetPageBookmarkedAsync(final Page page) {
        AsyncDatabaseHelper.deleteBookmark(page, new AutomatikInvokerTaskListener<Void>() {

             @Override
             public void onTaskFinished(Void result) {
                 // Other subscribers, such as bookmark lists, learn about the change through the
                 // bus.
                 EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
                 tryHandleBookmarkSelectionAsync();
                 showShortToast(R.string.toast_bookmark_deleted);
             }

         });

    }

    private void setPageBookmarkedAsync(final Page page) {
        AsyncDatabaseHelper.createBookmark(page, new AutomatikInvokerTaskListener<Bookmark>() {

            @Override
            public void onTaskFinished(final Bookmark bookmark) {
                EventBusProvider.getInstance().post(new BookmarkAddedEvent());
                // A thumbnail for the new bookmark is created asynchronously once the bookmark row
                // exists.
                FileHelper.tryCreatePageBookmarkThumbnailAsync(bookmark);
                tryHandleBookmarkSelectionAsync();
                showShortToast(R.string.toast_bookmarks_added);
            }

        });

        // Logged when creation is requested, not when it finishes.
        FlurryHelper.logReaderEvent("reader_set_bookmarks", mEdition);
    }

    public void jumpToPaymentPage() {
        // getCount() is one past the last position; ViewPager clamps an item past the end to the
        // last position.
        mViewPager.setCurrentItem(mViewPagerAdapter.getCount());
    }

    public boolean isViewPagerInitialized() {
        // True only when the adapter exists and has at least one page.
        return mViewPagerAdapter != null && mViewPagerAdapter.getCount() > 0;
    }

}
