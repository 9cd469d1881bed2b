/*
 * Shows one edition in a reader screen. It parses a cover from a JSON intent extra, builds a
 * right-hand sliding menu that holds the toolbar fragment, loads the edition from the database
 * asynchronously and passes it to the reader and toolbar fragments. While resumed, the activity is
 * registered on the event bus and the download manager persists and downloads the edition; onPause
 * reverses both and cancels a running edition updater. Toolbar clicks post bus events tagged with
 * the edition id. Purchase, voucher and user-request success events restart the download, and
 * analytics events are logged throughout, with the timed ones ended in finish.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.ReaderFragment;
import com.zaltafen.pmx_client.fragments.ReaderToolbarFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens to its own sliding menu so the grip arrow flips on open and close, and so the toolbar
 * fragment can leave delete mode when the menu closes.
 */
public class ReaderActivity extends BaseSlidingFragmentActivity implements SlidingMenu.OnOpenedListener,
        SlidingMenu.OnClosedListener {

    private static final String LOG_TAG = ReaderActivity.class.getSimpleName();

    /**
     * Menu width in dp; getBehindOffset multiplies it by the display density to get pixels.
     */
    public static final int SLIDING_MENU_WIDTH = 272;

    public static final String INTENT_KEY_PAGE_INDEX = "page_index";

    public static final String INTENT_KEY_SEARCH_RESULT = "search_result";

    /**
     * Extra holding the cover as a JSON string, parsed by GsonHelper in initIntentExtras.
     */
    public static final String INTENT_KEY_COVER = "cover";

    /**
     * Null when the extras were missing or unparsable; onCreate then stops before any menu or
     * fragment setup.
     */
    private Cover mCover;

    /**
     * Looked up from the inflated layouts in initReaderFragments, so it stays null if onCreate
     * returned early.
     */
    private ReaderFragment mReaderFragment;

    private ReaderToolbarFragment mToolbarFragment;

    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyScreenOrientation(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window flags are set before setContentView so they apply to the inflated layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.magazin_reader_activity);
        // The behind view is the sliding menu's container; initSlidingMenu later replaces its
        // contents with the toolbar layout through setMenu.
        setBehindContentView(R.layout.reader_fragment);
        // Extras must be parsed first because the menu, fragment loading and help check all read
        // mCover.
        initIntentExtras();
        // finish() does not stop onCreate, so setup is abandoned here explicitly.
        if (mCover == null) {
            return;
        }
        initSlidingMenu();
        tryInitReaderFragment();
        handleOpenHelp();
    }

    /**
     * Finishes the activity when there are no extras at all or the cover fails to parse, and logs
     * the open event only for a usable cover.
     */
    private void initIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else {
            String coverAsString = extras.getString(INTENT_KEY_COVER);
            mCover = GsonHelper.parseCoverFromJson(coverAsString);
            finishIfCoverNull();
            if (mCover != null) {
                logFlurryEventOpenReader();
            }
        }
    }

    private void finishIfCoverNull() {
        if (mCover == null) {
            finish();
        }
    }

    private void logFlurryEventOpenReader() {
        Map<String, String> params = FlurryHelper.getReaderParams(mCover);
        // The reader counts as unique when no edition folder exists on disk yet, for example on
        // the first open before any page has been downloaded.
        boolean isUniqueReader = FileHelper.isExisting(FileHelper.getPathToEdition(mCover.mEditionId)) ? false : true;
        params.put("uniqueReader", String.valueOf(isUniqueReader));
        // Timed event; it is ended in finish.
        FlurryHelper.logTimedEvent("edition_open_reader", params);
    }

    private void initSlidingMenu() {
        mSlidingMenu = getSlidingMenu();
        // The behind offset is how much of the reader content stays visible to the left of the
        // opened menu.
        mSlidingMenu.setBehindOffset(getBehindOffset());
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.setMode(SlidingMenu.RIGHT);
        // With TOUCHMODE_NONE the menu cannot be swiped open; it only moves through toggle calls
        // such as onClickOpenMenuSlider and onClickToolbarPayment.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        mSlidingMenu.setMenu(R.layout.reader_toolbar_fragment);
        mSlidingMenu.setOnOpenedListener(this);
        mSlidingMenu.setOnClosedListener(this);
    }

    private int getBehindOffset() {
        // Example: density 2 and a 1080 px wide screen give a 544 px menu and an offset of 536 px.
        // On a 480 px screen the result is -64, so the fallback gives 100 px.
        float scale = PMXApplication.getDisplayMetrics().density;
        float menuWidthInPixels = SLIDING_MENU_WIDTH * scale;
        int behindOffset = (int) (PMXApplication.getDisplayMetrics().widthPixels - menuWidthInPixels);
        if (behindOffset < 0) {
            // min 50 dp
            behindOffset = (int) (50 * scale);
        }
        return behindOffset;
    }

    /**
     * A missing edition is only logged; the reader then stays on its progress container.
     */
    private void tryInitReaderFragment() {
        try {
            initReaderFragments();
        } catch (EditionNotFoundException e) {
            Log.w(LOG_TAG, ":: tryInitReaderFragment ::" + e.getMessage());
        }
    }

    private void initReaderFragments() throws EditionNotFoundException {
        // Both fragments come from layouts inflated earlier (content view and menu), so this must
        // run after setContentView and initSlidingMenu.
        mReaderFragment = ((ReaderFragment) getSupportFragmentManager().findFragmentById(R.id.reader_fragment));
        mToolbarFragment = ((ReaderToolbarFragment) getSupportFragmentManager().findFragmentById(
                R.id.reader_toolbar_fragment));
        setEditionToFragmentsAsync();
    }

    private void setEditionToFragmentsAsync() {
        // The database lookup runs in the background. A null result leaves both fragments without
        // an edition and the progress container visible.
        AsyncDatabaseHelper.getEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<Edition>() {

            @Override
            public void onTaskFinished(Edition result) {
                if (result != null) {
                    mReaderFragment.setEditionAndRefreshViewPager(result);
                    mToolbarFragment.initRestWithEdition(result);
                    // The progress container is hidden only once the reader fragment reports its
                    // view pager as initialized.
                    handleHideProgressContainer();
                }
            }
        });
    }

    private void handleHideProgressContainer() {
        if (mReaderFragment.isViewPagerInitialized()) {
            hideReaderProgessBar();
        }
    }

    private void handleOpenHelp() {
        // The preference is set only when help is actually shown, so with help disabled by
        // branding this check repeats on every open.
        if (PreferencesHelper.isReaderOpenedInitial() == false) {
            // check if we have to start our help on reader open first time
            boolean isHelpEnabled = Branding.getBoolean("help_enabled");
            if (isHelpEnabled == true) {
                Intent helpIntent = new Intent(this, HelpReaderActivity.class);
                startActivity(helpIntent);
                PreferencesHelper.setReaderOpenedInitial();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so the @Subscribe handlers below
        // receive events only while the reader is in the foreground.
        EventBusProvider.getInstance().register(this);
        startEditionDownload();
    }

    private void startEditionDownload() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Persisting is enabled here and disabled again in handlePauseForDownloadManager.
        downloadManager.setPersistingEnabled(true);
        downloadManager.startEditionDownloadAsyncIfNetwork(mCover);
    }

    public void hideReaderProgessBar() {
        findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
    }

    /**
     * Forwards a page's bitmap request to the reader fragment. It does nothing before that
     * fragment has been looked up.
     */
    public void loadBitmap(PageFragment page) {
        if (mReaderFragment != null) {
            mReaderFragment.loadBitmapWithListener(page, 2, true);
        }
    }

    public void onClickOpenMenuSlider(View v) {
        mSlidingMenu.toggle(true);
        FlurryHelper.logReaderEvent("reader_show_navigation", mCover);
    }

    public void onClickDownloadPage(View v) {
        mReaderFragment.startCurrentPageDownload();
    }

    public void onClickPageBookmarked(View v) {
        mReaderFragment.tryTogglePageBookmarkedAsync();
    }

    public void onClickToolbarSearch(View v) {
        // A view that is already selected posts nothing, so tapping the active toolbar tab again
        // has no effect. The same check is used by the handlers below.
        if (v.isSelected() == false) {
            EventBusProvider.getInstance().post(
                    new OnClickToolbarSearchEvent(v, mCover.mEditionId));
            FlurryHelper.logEvent("show_search", "reader");
        }
    }

    public void onClickToolbarBookmarks(View v) {
        if (v.isSelected() == false) {
            EventBusProvider.getInstance().post(
                    new OnClickToolbarBookmarksEvent(v, mCover.mEditionId));
        }
    }

    public void onClickToolbarGallery(View v) {
        if (v.isSelected() == false) {
            EventBusProvider.getInstance().post(
                    new OnClickToolbarImageGalleryEvent(v, mCover.mEditionId));
        }
    }

    public void onClickToolbarPages(View v) {
        if (v.isSelected() == false) {
            EventBusProvider.getInstance().post(
                    new OnClickToolbarPagesEvent(v, mCover.mEditionId));
        }
    }

    public void onClickToolbarSharing(View v) {
        if (v.isSelected() == false) {
            EventBusProvider.getInstance().post(
                    new OnClickToolbarSharingEvent(v, mCover.mEditionId));
        }
    }

    public void onClickToolbarHelp(View v) {
        Intent helpIntent = new Intent(this, HelpReaderActivity.class);
        startActivity(helpIntent);
        FlurryHelper.logEvent("show_help", "reader");
    }

    public void onClickToolbarHome(View v) {
        finish();
    }

    /**
     * Only posts the event; any subscriber on the bus handles the actual sharing.
     */
    public void onClickShareFacebook(View v) {
        EventBusProvider.getInstance().post(new FacebookShareEvent());
    }

    public void onClickShareMail(View v) {
        ActivityLauncher.launchMailForEditionSharing(this, mCover.mTitle);
        FlurryHelper.logEvent("share_email", "reader");
    }

    public void onClickShareAll(View v) {
        ActivityLauncher.launchEditionSharing(this, mCover.mTitle);
        FlurryHelper.logEvent("share_all", "reader");
    }

    public void onClickPurchaseEdition(View v) {
        InAppBillingHelper.getInstance().purchaseCoverIfNetwork(mCover, this);
        FlurryHelper.logReaderEvent("tap_purchase", mCover);
    }

    @Subscribe
    public void onPurchaseSuccess(PurchaseSuccessEvent event) {
        Toaster.toastLong(R.string.toast_purchase_success);

        // Restarts the download so content unlocked by the purchase is fetched.
        startEditionDownload();
        handleLogFlurryPurchaseSuccess(event);
    }

    private void handleLogFlurryPurchaseSuccess(PurchaseSuccessEvent event) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("inAppBillingReceipt", event.mReceiptJson);
        // Only a COVER purchase counts as a single-edition purchase; every other type is logged as
        // a subscription.
        if (event.mType == PurchaseType.COVER) {
            FlurryHelper.logEvent("transaction_purchase_complete", params);
        } else {
            FlurryHelper.logEvent("transaction_subscription_complete", params);
        }
    }

    @Subscribe
    public void onPurchaseFailed(PurchaseFailedEvent event) {
        Toaster.toastLong(R.string.toast_product_invalid);
    }

    @Subscribe
    public void onVoucherCodeSuccess(VoucherCodeSuccessEvent event) {
        // The keyboard is dismissed because the voucher code was typed in; the download is
        // restarted so the unlocked edition is fetched.
        UiUtils.dismissKeyboard(this);
        startEditionDownload();
        FlurryHelper.logEvent("transaction_voucher_code_complete",
                "reader");
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        UiUtils.dismissKeyboard(this);
        startEditionDownload();
    }

    public void onClickBackToKiosk(View v) {
        finish();
    }

    /**
     * recieve activity result for google in app billing
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results come back through the activity, so they are forwarded to the billing
        // helper. An uninitialized API is reported to the user as a toast instead of propagating.
        super.onActivityResult(requestCode, resultCode, data);
        handleGooglePurchaseIntent(requestCode, resultCode, data);
    }

    private void handleGooglePurchaseIntent(int requestCode, int resultCode, Intent data) {
        try {
            InAppBillingHelper.getInstance().handleGooglePurchaseIntent(requestCode, resultCode, data);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
        // Resets the static adapter type shared by the toolbar fragment, so the next reader opens
        // on the pages list.
        ReaderToolbarFragment.mSelectedAdapterType = ToolbarAdapterType.PAGE;
        handlePauseForDownloadManager();
    }

    private void handlePauseForDownloadManager() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Stops any running edition updater and turns persisting off until the next onResume.
        downloadManager.cancelEditionUpdaterIfRunning();
        downloadManager.setPersistingEnabled(false);
    }

    @Override
    public void finish() {
        // Reached from every exit path, including the early finish in initIntentExtras. It ends
        // both timed events and logs the close.
        super.finish();
        FlurryHelper.endTimedEvent("reader_show_page");
        FlurryHelper.endTimedEvent("edition_open_reader");
        FlurryHelper.logReaderEvent("edition_close_reader", mCover);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // disable save instance state
    }

    @Override
    public void onOpened() {
        // Posted when the menu finishes opening, so a subscriber can scroll its list to the
        // current page.
        EventBusProvider.getInstance().post(new ScrollToPageEvent());
        setSliderGripArrowToRight();
    }

    private void setSliderGripArrowToRight() {
        IconView sliderGripButton = (IconView) findViewById(R.id.slider_grip_button);
        sliderGripButton.setText(R.string.icon_arrow_right);
    }

    @Override
    public void onClosed() {
        setSliderGripArrowToLeft();
        // Guarded because the toolbar fragment is null when onCreate returned before fragment
        // lookup.
        if (mToolbarFragment != null) {
            mToolbarFragment.disableDeleteModeIfNeeded();
        }
    }

    private void setSliderGripArrowToLeft() {
        IconView sliderGripButton = (IconView) findViewById(R.id.slider_grip_button);
        sliderGripButton.setText(R.string.icon_arrow_left);
    }

    /**
     * Opens the event's URI in an external browser.
     */
    @Subscribe
    public void onClickSpecialInterest(SpecialInterestEvent event) {
        Utils.openExternalBrowser(this, event.mUri);
    }

    public void onClickJumpToPaymentButton(View v) {
        // Jumps without opening or closing the menu; compare onClickToolbarPayment, which also
        // toggles it.
        mReaderFragment.jumpToPaymentPage();
        FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover,
                "jumpToPaymentButton");
    }

    public void onClickToolbarPayment(View v) {
        mReaderFragment.jumpToPaymentPage();
        // This button lives inside the open menu, so the toggle closes the menu to reveal the
        // payment page.
        mSlidingMenu.toggle(true);
        FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover,
                "toolbarIcon");
    }

    @Subscribe
    public void onBookmarkDeleted(BookmarkDeletedEvent event) {
        // A deletion may affect the current page, so the reader re-checks its bookmark selection
        // as well as refreshing the toolbar list. Adding a bookmark only refreshes the list.
        mReaderFragment.tryHandleBookmarkSelectionAsync();
        mToolbarFragment.refreshBookmarks();
    }

    @Subscribe
    public void onBookmarkAdded(BookmarkAddedEvent event) {
        mToolbarFragment.refreshBookmarks();
    }
}
