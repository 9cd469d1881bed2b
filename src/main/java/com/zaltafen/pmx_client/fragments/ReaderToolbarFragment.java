/*
 * Keeps a static selected list type that the toolbar button events set. showAdapterType loads that
 * list's data through AsyncDatabaseHelper, reuses one adapter per list and shows it only if the
 * type is still selected when the load ends. Nothing is loaded until initRestWithEdition supplies
 * the edition, either from the host or from an edition event whose id matches the cover in the
 * activity intent. Search runs in a background task, and bookmark delete mode comes from long
 * clicks, turning a click into a background delete followed by BookmarkDeletedEvent. Event bus
 * registration spans onResume to onPause, and page, thumbnail and widget events refresh only the
 * list being shown.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.ToolbarBookmarkAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarImageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarPageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSearchAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Sliding menu of the reader: toolbar buttons that switch one list between pages, bookmarks,
 * images, search results and social media entries. Item clicks are posted for ReaderFragment.
 */
public class ReaderToolbarFragment extends ShareFacebookFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Tag for this fragment's error logs.
     */
    private static final String LOG_TAG = ReaderToolbarFragment.class.getSimpleName();

    /**
     * Buttons whose selected state follows the shown list. The help and payment buttons are not
     * here, so they are never marked selected.
     */
    private static final int[] TOOLBAR_BUTTON_IDS = {R.id.toolbar_button_page, R.id.toolbar_button_bookmark,
            R.id.toolbar_button_image, R.id.toolbar_button_search, R.id.toolbar_button_share};

    /**
     * The list shown; static, so ReaderActivity resets it for the next reader.
     */
    public static ToolbarAdapterType mSelectedAdapterType = ToolbarAdapterType.PAGE;

    /**
     * Null until initRestWithEdition; while null, list switches only record the choice.
     */
    private Edition mEdition;
    private View mLayout;
    private ListView mListView;
    private TextView mTitle;
    private EditText mSearchInput;

    private ToolbarPageAdapter mPageAdapter;
    private ToolbarBookmarkAdapter mBookmarkAdapter;
    private ToolbarImageAdapter mImageAdapter;
    /**
     * Created up front because search results are set directly, not loaded from the database. The
     * other adapters are built on their first load.
     */
    private ToolbarSearchAdapter mSearchAdapter = new ToolbarSearchAdapter();
    private ToolbarSpecialInterestsAdapter mSpecialInterestsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment's container adds the view.
        mLayout = inflater.inflate(R.layout.reader_toolbar_layout, container, false);
        mTitle = (TextView) mLayout.findViewById(R.id.reader_toolbar_title);
        mListView = (ListView) mLayout.findViewById(R.id.reader_toolbar_list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        initSearchInput();
        // Must follow inflation, because setVisibility looks views up in mLayout.
        applyBrandingSettings();
        return mLayout;
    }

    private void initSearchInput() {
        mSearchInput = (EditText) mLayout.findViewById(R.id.reader_toolbar_search_input);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other actions return false so the default
                // handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handleSearch(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    private void applyBrandingSettings() {
        // The bookmark button needs both branding flags to be true.
        setVisibility(R.id.toolbar_button_bookmark, Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));
        setVisibility(R.id.toolbar_button_image, Branding.getVisibilityForBoolean("reader_image_gallery_enabled"));
        setVisibility(R.id.toolbar_button_search, Branding.getVisibilityForBoolean("search_enabled"));
        setVisibility(R.id.toolbar_button_share, Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(R.id.reader_toolbar_share_mail_button, Branding.getVisibilityForBoolean("sharing_email_enabled"));
        setVisibility(R.id.reader_toolbar_share_facebook_button, Branding.getVisibilityForBoolean("sharing_facebook_enabled"));
        setVisibility(R.id.toolbar_button_help, Branding.getVisibilityForBoolean("help_enabled"));
    }

    private void setVisibility(int viewId, int visibility) {
        // Every id passed here must exist in the inflated layout; findViewById would return null
        // otherwise.
        mLayout.findViewById(viewId).setVisibility(visibility);
    }

    public void initRestWithEdition(Edition edition) {
        mEdition = edition;
        // Parsed as (purchases enabled && preview) ? VISIBLE : GONE, so a full edition never shows
        // the payment button.
        setVisibility(R.id.toolbar_button_payment,
                Branding.getBoolean("in_app_purchase_enabled") && edition.mIsPreview ? View.VISIBLE : View.GONE);
        // Shows the remembered type, e.g. BOOKMARK if that was chosen before the edition arrived
        // or left over in the static field.
        showAdapterType(mSelectedAdapterType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events posted while the fragment is paused are not received.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    //*****************
    //* SWITCHING LISTS
    //*****************

    @Subscribe
    public void onClickToolbarPages(OnClickToolbarPagesEvent event) {
        showAdapterType(ToolbarAdapterType.PAGE);
        // The log call gets mEdition as it is, which may still be null before the edition arrives.
        FlurryHelper.logReaderEvent("reader_show_pages", mEdition);
    }

    @Subscribe
    public void onClickToolbarBookmarks(OnClickToolbarBookmarksEvent event) {
        showAdapterType(ToolbarAdapterType.BOOKMARK);
        FlurryHelper.logReaderEvent("reader_show_bookmarks", mEdition);
    }

    @Subscribe
    public void onClickToolbarImageGallery(OnClickToolbarImageGalleryEvent event) {
        showAdapterType(ToolbarAdapterType.IMAGE);
        FlurryHelper.logReaderEvent("reader_show_image_gallery", mEdition);
    }

    @Subscribe
    public void onClickToolbarSearch(OnClickToolbarSearchEvent event) {
        showAdapterType(ToolbarAdapterType.SEARCH);
    }

    @Subscribe
    public void onClickToolbarSharing(OnClickToolbarSharingEvent event) {
        showAdapterType(ToolbarAdapterType.SHARING);
        FlurryHelper.logReaderEvent("reader_show_sharing", mEdition);
    }

    /**
     * Before the edition is loaded only the choice is kept; initRestWithEdition shows it.
     */
    private void showAdapterType(ToolbarAdapterType type) {
        // Stored before the null check, so a choice made before the edition arrives is kept.
        mSelectedAdapterType = type;
        if (mEdition == null) {
            return;
        }
        // Any switch ends bookmark delete mode, including a switch back to bookmarks.
        disableDeleteModeIfNeeded();
        setVisibility(R.id.reader_toolbar_search_container, type == ToolbarAdapterType.SEARCH ? View.VISIBLE : View.GONE);
        setVisibility(R.id.reader_toolbar_sharing_container, type == ToolbarAdapterType.SHARING ? View.VISIBLE : View.GONE);
        switch (type) {
            case PAGE:
                loadPages();
                break;
            case BOOKMARK:
                loadBookmarks();
                break;
            case IMAGE:
                loadImages();
                break;
            case SEARCH:
                // Shows the current results at once, since search needs no database load.
                showAdapter(mSearchAdapter);
                break;
            case SHARING:
                loadSpecialInterests();
                break;
        }
    }

    private void loadPages() {
        AsyncDatabaseHelper.getPagesOfEdition(mEdition.mId, new AutomatikInvokerTaskListener<List<Page>>() {
            @Override
            public void onTaskFinished(List<Page> pages) {
                if (mPageAdapter == null) {
                    // mContext comes from the superclass.
                    mPageAdapter = new ToolbarPageAdapter(mContext, pages, mEdition.mId);
                } else {
                    mPageAdapter.setItems(pages);
                }
                // Scrolls to the current page only when the page list was actually shown.
                if (showAdapterIfSelected(mPageAdapter)) {
                    mListView.setSelection(mPageAdapter.getSelectedPagePosition());
                }
            }
        });
    }

    private void loadBookmarks() {
        AsyncDatabaseHelper.getBookmarksOfEdition(mEdition.mId, new AutomatikInvokerTaskListener<List<Bookmark>>() {
            @Override
            public void onTaskFinished(List<Bookmark> bookmarks) {
                if (mBookmarkAdapter == null) {
                    mBookmarkAdapter = new ToolbarBookmarkAdapter(bookmarks);
                } else {
                    mBookmarkAdapter.setItems(bookmarks);
                }
                showAdapterIfSelected(mBookmarkAdapter);
            }
        });
    }

    private void loadImages() {
        AsyncDatabaseHelper.getImageWidgetsOfEdition(mEdition.mId, new AutomatikInvokerTaskListener<List<Widget>>() {
            @Override
            public void onTaskFinished(List<Widget> widgets) {
                if (mImageAdapter == null) {
                    mImageAdapter = new ToolbarImageAdapter(widgets);
                } else {
                    mImageAdapter.setItems(widgets);
                }
                showAdapterIfSelected(mImageAdapter);
            }
        });
    }

    private void loadSpecialInterests() {
        AsyncDatabaseHelper.getSpecialInterests(new AutomatikInvokerTaskListener<List<SpecialInterest>>() {
            @Override
            public void onTaskFinished(List<SpecialInterest> specialInterests) {
                if (mSpecialInterestsAdapter == null) {
                    mSpecialInterestsAdapter = new ToolbarSpecialInterestsAdapter(specialInterests);
                } else {
                    mSpecialInterestsAdapter.setItems(specialInterests);
                    mSpecialInterestsAdapter.notifyDataSetChanged();
                }
                showAdapterIfSelected(mSpecialInterestsAdapter);
            }
        });
    }

    /**
     * A list loaded after the user switched on to another one is not shown.
     */
    private boolean showAdapterIfSelected(BaseToolbarAdapter<?> adapter) {
        // Guards against late loads: if the user taps Bookmarks and then Images, the bookmark load
        // finishes with IMAGE selected and is not shown.
        boolean isSelected = adapter.getAdapterType() == mSelectedAdapterType;
        if (isSelected) {
            showAdapter(adapter);
        }
        return isSelected;
    }

    /**
     * ReaderActivity ignores clicks on the selected button, so the shown list's button is selected.
     */
    private void showAdapter(BaseToolbarAdapter<?> adapter) {
        // Resetting the same adapter would reset the ListView's scroll position, so setAdapter is
        // only called on a change.
        if (mListView.getAdapter() != adapter) {
            mListView.setAdapter(adapter);
        }
        mTitle.setText(adapter.getTitle());
        for (int buttonId : TOOLBAR_BUTTON_IDS) {
            // A button is selected exactly when its id equals the adapter's icon id.
            mLayout.findViewById(buttonId).setSelected(buttonId == adapter.getToolbarIconId());
        }
    }

    //*****************
    //* SEARCH
    //*****************

    private void handleSearch(final String searchPhrase) {
        // Too short a phrase shows a toast and starts no search.
        if (searchPhrase.length() < SearchHelper.MIN_SEARCH_PHRASE_LENGTH) {
            toastLong(R.string.toast_search_phrase_not_valid);
            return;
        }
        UiUtils.dismissKeyboard(mContext, mSearchInput);
        // The edition id is copied now, so the background task does not read mEdition later.
        final long editionId = mEdition.mId;
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SearchResult>>(new AutomatikInvokerTaskListener<List<SearchResult>>() {
            @Override
            public void onTaskFinished(List<SearchResult> searchResults) {
                // Results replace the adapter's items whether or not the search list is still
                // shown.
                mSearchAdapter.setItems(searchResults);
            }
        }) {
            @Override
            protected List<SearchResult> doInBackground(Void... params) {
                return new SearchHelper().getSearchResultsOfEdition(editionId, searchPhrase);
            }
        }, new Void[0]);
    }

    //*****************
    //* ITEM CLICKS
    //*****************

    /**
     * Goes by the list shown, which may still be the previous one while the next one loads. Page
     * rows handle their own clicks and social media rows post SpecialInterestEvent.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The list shown, not mSelectedAdapterType, decides how the click is handled.
            switch (((BaseToolbarAdapter<?>) mListView.getAdapter()).getAdapterType()) {
                case BOOKMARK:
                    handleBookmarkClick(position);
                    break;
                case IMAGE:
                    Widget widget = (Widget) mImageAdapter.getItem(position);
                    EventBusProvider.getInstance().post(new ToolbarImageItemClickEvent(widget.getPageIndex()));
                    break;
                case SEARCH:
                    SearchResult searchResult = (SearchResult) mSearchAdapter.getItem(position);
                    EventBusProvider.getInstance().post(new ToolbarSearchResultClickedEvent(searchResult));
                    break;
                // Page and sharing rows are ignored here.
                default:
                    break;
            }
        } catch (PageNotFoundException e) {
            // A failed page lookup is only logged, and no event is posted.
            Log.e(LOG_TAG, ":: onItemClick ::" + e, e);
        }
    }

    private void handleBookmarkClick(int position) throws PageNotFoundException {
        if (mBookmarkAdapter.isInDeleteMode()) {
            // In delete mode a click deletes the bookmark instead of opening its page.
            deleteBookmarkAsync(mBookmarkAdapter.getItem(position));
        } else {
            EventBusProvider.getInstance().post(new ToolbarBookmarkItemClickEvent(mBookmarkAdapter.getPageIndex(position)));
        }
    }

    /**
     * ReaderActivity answers BookmarkDeletedEvent with refreshBookmarks.
     */
    private void deleteBookmarkAsync(final Bookmark bookmark) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                // Posted even when the delete threw, because the exception is caught in
                // doInBackground.
                EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
            }
        }) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    DatabaseHelper.deleteBookmark(bookmark);
                } catch (Exception e) {
                    // Catches every exception, so the completion callback always runs.
                    Log.e(LOG_TAG, ":: deleteBookmarkAsync ::", e);
                }
                return null;
            }
        }, new Void[0]);
    }

    /**
     * A long click on a bookmark toggles the delete mode.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long clicks outside the bookmark list return false, so normal handling continues.
        if (mBookmarkAdapter == null || mListView.getAdapter() != mBookmarkAdapter) {
            return false;
        }
        // Flips the mode and redraws the rows so they show or hide their delete state.
        mBookmarkAdapter.setDeleteMode(!mBookmarkAdapter.isInDeleteMode());
        mBookmarkAdapter.notifyDataSetChanged();
        return true;
    }

    public void disableDeleteModeIfNeeded() {
        if (mBookmarkAdapter != null && mBookmarkAdapter.isInDeleteMode()) {
            mBookmarkAdapter.setDeleteMode(false);
            mBookmarkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the bookmark list once it was shown; the delete mode ends with the last bookmark.
     */
    public void refreshBookmarks() {
        // Nothing to refresh before the bookmark list was first built or while the edition is
        // still missing.
        if (mBookmarkAdapter == null || mEdition == null) {
            return;
        }
        AsyncDatabaseHelper.getBookmarksOfEdition(mEdition.mId, new AutomatikInvokerTaskListener<List<Bookmark>>() {
            @Override
            public void onTaskFinished(List<Bookmark> bookmarks) {
                // The items are updated even if another list is now shown.
                mBookmarkAdapter.setItems(bookmarks);
                // With no bookmarks left, delete mode is switched off.
                if (bookmarks.isEmpty()) {
                    disableDeleteModeIfNeeded();
                }
            }
        });
    }

    //*****************
    //* READER EVENTS
    //*****************

    /**
     * An edition that was not stored when the reader opened arrives from the download service.
     */
    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        initRestWithEditionOfReader(event.mEdition);
    }

    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
        initRestWithEditionOfReader(event.mEdition);
    }

    private void initRestWithEditionOfReader(Edition edition) {
        // The cover JSON is read from the activity intent and parsed again on each event.
        String coverAsString = getActivity().getIntent().getStringExtra(ReaderActivity.INTENT_KEY_COVER);
        // Only the edition of the cover this reader opened is taken; events about other editions
        // are ignored.
        if (edition.mId == GsonHelper.parseCoverFromJson(coverAsString).mEditionId) {
            initRestWithEdition(edition);
        }
    }

    @Subscribe
    public void onPageSelected(PageSelectedEvent event) {
        if (mPageAdapter != null) {
            // Ignored until the page adapter exists.
            mPageAdapter.trySelectPageIndex(event.mPageIndex);
        }
    }

    @Subscribe
    public void onScrollToPage(ScrollToPageEvent event) {
        // Scrolls only while the page list is shown.
        if (mPageAdapter != null && mListView.getAdapter() == mPageAdapter) {
            mListView.setSelection(mPageAdapter.getSelectedPagePosition());
        }
    }

    @Subscribe
    public void onPageThumbnailCreated(PageThumbnailCreatedEvent event) {
        if (mPageAdapter != null && mListView.getAdapter() == mPageAdapter) {
            // Passes the visible range, e.g. first position 4 with 6 child views covers positions
            // 4 through 9.
            mPageAdapter.refreshVisiblePageThumbnails(event.getPageId(), mListView.getFirstVisiblePosition(),
                    mListView.getChildCount());
        }
    }

    @Subscribe
    public void onWidgetDownloaded(WidgetDownloadedEvent event) {
        if (mImageAdapter != null && mListView.getAdapter() == mImageAdapter) {
            // Same visible-range refresh as for page thumbnails, only while the image list is
            // shown.
            mImageAdapter.refreshVisibleImages(event.getWidgetId(), mListView.getFirstVisiblePosition(),
                    mListView.getChildCount());
        }
    }

    @Subscribe
    public void onFacebookShare(FacebookShareEvent event) {
        try {
            // Before the edition arrives, an empty name is posted.
            postOnFacebookWall(mEdition == null ? "" : mEdition.mName);
            FlurryHelper.logEvent("share_facebook", "reader");
        } catch (FacebookException e) {
            // Facebook failures are only logged; the analytics event is then skipped.
            Log.e(LOG_TAG, ":: onFacebookShare ::" + e, e);
        }
    }
}
