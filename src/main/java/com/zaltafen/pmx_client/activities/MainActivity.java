/*
 * Runs the kiosk's main screen: a sliding menu with a filter menu on the left and a user menu on
 * the right, around a middle fragment that shows covers, bookmarks or search results. A filter
 * mode and a selected category id decide which middle fragment is shown and which title is set.
 * onCreate derives them from preferences and then from saved state, and they change through menu
 * clicks, category choices, searches and profile updates. Each resume registers on the event bus,
 * then either offers a retry when no auth token is stored or requests a profile update, whose
 * success rebuilds the kiosk through setUpKiosk. Logout, restore, review and push dialogs, as well
 * as dialog-style activities, start from here, and activity results are passed on to the middle
 * fragment, the left menu and the billing helper.
 */
package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.fragments.CoversFragment;
import com.zaltafen.pmx_client.fragments.LeftMenuFragment;
import com.zaltafen.pmx_client.fragments.RightMenuFragment;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.interfaces.OnCategoryClickListener;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GcmHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseSlidingFragmentActivity implements OnCategoryClickListener, SearchListener, SlidingMenu.OnOpenedListener {

	/**
	 * Extra key for a push message text. An intent with a non-empty value under this key opens the
	 * push dialog, either from onCreate or from onNewIntent.
	 */
	public static final String INTENT_KEY_PUSH_MESSAGE = "push_message";

	private static final String LOG_TAG = MainActivity.class.getSimpleName();

	/**
	 * Keys used by onSaveInstanceState. initSavedInstanceState reads back the filter mode and the
	 * search phrase.
	 */
	private static final String BUNDLE_KEY_FILTER_MODE = "filter_mode";
	private static final String BUNDLE_KEY_SEARCH_PHRASE = "search_phrase";

	private static final String BUNDLE_KEY_SELECTED_CATEGORY = "selected_category";
	/**
	 * Request code for the category chooser started on first open. handleSelectedCategory applies
	 * a returned category only when this code comes with RESULT_OK.
	 */
	public static final int CATEGORY_REQUEST_CODE = 789;

	private LeftMenuFragment mLeftMenuFragment;
	private RightMenuFragment mRightMenuFragment;
	private SlidingMenu mSlidingMenu;
	/**
	 * The fragment last passed to replaceMiddleFragment. Every instanceof check in this class
	 * relies on it tracking what the middle container holds.
	 */
	private Fragment mMiddleFragment;
	/**
	 * Category id the covers are filtered by, kept in step with mFilterMode: the all-categories id
	 * goes with ALL and any other id with CATEGORIES.
	 */
	private long mSelectedCategoryId;
	private InAppBillingHelper mInAppBillingHelper;
	/**
	 * Text of the last search. handleSearchPhrase needs more than two characters before it runs a
	 * search.
	 */
	private String mSearchPhrase;
	private RelativeLayout mSearchInputContainer;
	private IconView mSearchInputIcon;
	private EditText mSearchInput;
	/**
	 * Current middle view mode. It is set before a covers fragment is created or re-filtered,
	 * because CoversFragment takes the mode at construction.
	 */
	private FilterMode mFilterMode;

	/**
	 * The order of these steps matters. Preferences give the default mode before saved state can
	 * override it. The sliding menu layouts are set before the menu fragments are looked up. The
	 * left menu fragment must exist before initMiddleMenuFragment, because showing search results
	 * hides its delete button.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.empty_middle_menu_fragment);
		tryInitServerApiUrlsIfNeeded();
		initFilterMode();
		initSavedInstanceState(savedInstanceState);
		setUpSlidingMenuConfiguration();
		initLeftMenuFragment();
		initRightMenuFragment();
		initMiddleMenuFragment();
		initInAppBilling();
		initSearchInput();
		initFilterTitle();
		applyBrandingSettings();
		// A push message that started the activity arrives here, not in onNewIntent. It is shown
		// once, not again when the activity is recreated.
		if (savedInstanceState == null) {
			handlePushNotificationIntent(getIntent());
		}
	}

	/**
	 * Copies the stored API URLs into the static holder only when it has none yet. A failure is
	 * only logged, so onCreate carries on.
	 */
	private void tryInitServerApiUrlsIfNeeded() {
        try {
			initServerApiUrlsIfNeeded();
        } catch (ApiNotInitializedException e) {
            DebugLogger.e(e.getMessage());
        }
	}

    private void initServerApiUrlsIfNeeded() throws ApiNotInitializedException {
        if (!ServerUrlHolder.isApiUrlsSet()) {
            ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
        }
    }

	/**
	 * Derives the mode from the stored category id alone, so without saved state the screen only
	 * ever starts in ALL or CATEGORIES.
	 */
	private void initFilterMode() {
		mSelectedCategoryId = PreferencesHelper.getSelectedCategoryId();
		mFilterMode = mSelectedCategoryId == Category.CATEGORY_ID_ALL ? FilterMode.ALL : FilterMode.CATEGORIES;
	}

	/**
	 * On recreation the saved mode and phrase replace the values derived from preferences. The
	 * mode name is turned back into the enum constant by valueOf.
	 */
	private void initSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String filterModeName = savedInstanceState.getString(BUNDLE_KEY_FILTER_MODE);
			mFilterMode = FilterMode.valueOf(filterModeName);
			mSearchPhrase = savedInstanceState.getString(BUNDLE_KEY_SEARCH_PHRASE);
		}
	}

	private void setUpSlidingMenuConfiguration() {
		mSlidingMenu = getSlidingMenu();
		setMenuModeByBranding();
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setMenu(R.layout.left_menu_layout);
		mSlidingMenu.setSecondaryMenu(R.layout.right_menu_layout);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
		mSlidingMenu.setShadowWidth(15);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setOnOpenedListener(this);
	}

	/**
	 * Without the branding flag only the right menu exists and the filter menu cannot be opened.
	 * applyBrandingSettings hides the left toolbar icon under the same flag.
	 */
	private void setMenuModeByBranding() {
		if(Branding.getBoolean("filter_menu_enabled")) {
			mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		} else {
			mSlidingMenu.setMode(SlidingMenu.RIGHT);
		}

	}

	/**
	 * ALL and CATEGORIES filter covers by category id. DOWNLOADED and PURCHASED reuse or create
	 * the covers fragment with the all-categories id. BOOKMARKS and SEARCH_RESULTS get their own
	 * fragments. It runs again after profile updates.
	 */
	private void initMiddleMenuFragment() {
		switch (mFilterMode) {
			case ALL:
				handleShowCoversOfCategory(Category.CATEGORY_ID_ALL);
				break;

			case DOWNLOADED:
			case PURCHASED:
				handleShowCoversWithoutCategory();
				break;

			case CATEGORIES:
				handleShowCoversOfCategory(mSelectedCategoryId);
				break;

			case BOOKMARKS:
				showBookmarksFragment();
				break;

			case SEARCH_RESULTS:
				showSearchResultsFragment();
				break;

		}
	}

	/**
	 * Does nothing when bookmarks are already shown, so repeated clicks don't rebuild the
	 * fragment.
	 */
	private void showBookmarksFragment() {
		if(!(mMiddleFragment instanceof BookmarksFragment)) {
			BookmarksFragment fragment = new BookmarksFragment();
			replaceMiddleFragment(fragment);
		}
	}

	/**
	 * The field changes at once, while the fragment manager carries out the committed transaction
	 * later.
	 */
	private void replaceMiddleFragment(final Fragment fragment) {
		replaceFragment(R.id.middle_menu_fragment, fragment);
		mMiddleFragment = fragment;
	}

	private void replaceFragment(final int resourceId, final Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(resourceId, fragment).commit();
	}

	/**
	 * Always builds a new fragment. Callers check first whether an existing covers fragment can be
	 * re-filtered instead.
	 */
	private void showCoversFragment(final long categoryId) {
		CoversFragment fragment = new CoversFragment(mFilterMode, categoryId);
		replaceMiddleFragment(fragment);
	}

	/**
	 * The phrase is handed over only when the fragment is created; when results are already shown,
	 * handleShowSearchResultsFragment calls doSearch instead. The delete button stays hidden until
	 * handleSearchClosed shows it again.
	 */
	private void showSearchResultsFragment() {
		if (!(mMiddleFragment instanceof SearchResultsFragment)) {
			SearchResultsFragment fragment = new SearchResultsFragment(mSearchPhrase);
			fragment.setSearchListener(this);
			replaceMiddleFragment(fragment);
			hideDeleteButton();
		}
	}

	private void hideDeleteButton() {
		mLeftMenuFragment.hideDeleteButton();
	}

	private void initLeftMenuFragment() {
		mLeftMenuFragment = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_fragment);
		mLeftMenuFragment.setOnCategoryClickListener(this);
	}

	private void initRightMenuFragment() {
		mRightMenuFragment = (RightMenuFragment) getSupportFragmentManager().findFragmentById(R.id.right_menu_fragment);
	}

	private void initInAppBilling() {
		mInAppBillingHelper = InAppBillingHelper.getInstance();
	}

	private void initSearchInput() {
		mSearchInputContainer = (RelativeLayout) findViewById(R.id.search_field_container);
		mSearchInputContainer.setVisibility(Branding.getVisibilityForBoolean("search_enabled"));
		mSearchInputIcon = (IconView) findViewById(R.id.kiosk_toolbar_search_icon);
		mSearchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
		mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action is consumed. Returning false for other actions leaves
				// them to the default handling.
				boolean isActionSearch = actionId == EditorInfo.IME_ACTION_SEARCH;
				if (isActionSearch) {
					mSearchPhrase = mSearchInput.getText().toString();
					handleSearchPhrase();
				}
				return isActionSearch;
			}
		});

		mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The icon follows the focus, and gaining focus ends any delete mode in the middle
				// fragment.
				mSearchInputIcon.setSelected(hasFocus);
				if (hasFocus) disableDeleteModeInMiddleFragment();
			}
		});
		mSearchInput.clearFocus();
	}

	/**
	 * Only covers and bookmarks fragments have a delete mode. Search results are left untouched.
	 */
	private void disableDeleteModeInMiddleFragment() {
		if(mMiddleFragment instanceof CoversFragment) {
			((CoversFragment) mMiddleFragment).disableDeleteMode();
		} else if(mMiddleFragment instanceof BookmarksFragment) {
			((BookmarksFragment) mMiddleFragment).disableDeleteMode();
		}
	}

	/**
	 * SEARCH_RESULTS has no case here, so the title stays as it was until onSearchFinished sets
	 * the result count.
	 */
	private void initFilterTitle() {
		switch (mFilterMode) {
			case ALL:
				setFilterTitle(R.string.button_text_all_editions);
				break;

			case DOWNLOADED:
				setFilterTitle(R.string.button_text_downloaded_editions);
				break;

			case PURCHASED:
				setFilterTitle(R.string.button_text_purchased_editions);
				break;

			case CATEGORIES:
				trySetCategoryFilterTitle();
				break;

			case BOOKMARKS:
				setFilterTitle(R.string.button_text_bookmarks);
				break;
		}
	}

	private void setFilterTitle(int stringResId) {
		setFilterTitle(super.getString(stringResId));
	}

	/**
	 * A null or empty title is ignored, which leaves both the old title and the close button as
	 * they are. A non-empty title is upper-cased, gets background alpha 210 and hides the search
	 * close button, so showSearchCloseButton must run after it.
	 */
	private void setFilterTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			TextView filterTitle = (TextView) findViewById(R.id.kiosk_filter_title);
			filterTitle.setText(title.toUpperCase());
			UiUtils.setBackgroundAlpha(filterTitle, 210);
			hideSearchCloseButton();
		}
	}

	private void hideSearchCloseButton() {
		findViewById(R.id.kiosk_search_close_button).setVisibility(View.GONE);
	}

	/**
	 * A category missing from the database is only logged, and the title is left unchanged.
	 */
	private void trySetCategoryFilterTitle() {
		try {
			setFilterTitle(DatabaseHelper.getCategory(mSelectedCategoryId).mName);
		} catch (CategoryNotFoundException e) {
			Log.e(LOG_TAG, ":: trySetCategoryFilterTitle ::" + e.getMessage());
		}
	}

	private void applyBrandingSettings() {
		View leftMenuIcon = findViewById(R.id.kiosk_toolbar_left_menu_icon);
		setVisibility(leftMenuIcon, Branding.getVisibilityForBoolean("filter_menu_enabled"));
	}

	private void setVisibility(final View view, final int visibility) {
		view.setVisibility(visibility);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with registerEventBus in onResume, so @Subscribe handlers such
		// as onClickCoverInfoButton fire only while the activity is resumed.
		EventBusProvider.getInstance().unregister(this);
	}

	/**
	 * Each resume checks initialisation again or refreshes the profile, hides the keyboard and may
	 * ask for a review.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerEventBus();
		handleRequestProfileUpdate();
		dismissKeyboard();
		showReviewDialogIfTimePassed();
	}

	/**
	 * Without an auth token no profile update is requested, and the user gets the retry dialog
	 * instead.
	 */
	private void handleRequestProfileUpdate() {
		if(TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
			showRetryDialogIfNotInitialised();
		} else {
			requestProfileUpdateIfNetwork();
		}
	}

	/**
	 * Shown when either the auth token or the API URLs are missing. handleDialogOnClick handles
	 * its retry and settings buttons.
	 */
	private void showRetryDialogIfNotInitialised() {
		if (TextUtils.isEmpty(PreferencesHelper.getAuthToken()) || PreferencesHelper.getApiUrls() == null) {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleDialogOnClick(which);
				}
			};

			DialogHelper.showAlertDialog(
					this,
					R.string.alert_dialog_not_initialised_app_title,
					R.string.alert_dialog_not_initialised_app_message,
					R.string.retry,
					R.string.settings,
					false,
					listener
			);
		}
	}

	/**
	 * Retry starts account creation under a progress dialog. On success the listener requests a
	 * profile update; on failure it shows this dialog again, so the user loops until creation
	 * works or leaves for system settings.
	 */
	private void handleDialogOnClick(int which) {
		if(which == DialogInterface.BUTTON_POSITIVE) {
			AccountHelper.handleCreateAccountRequest(this, createAccountCreationListener());
			ProgressDialogHelper.show(this, false);
		} else if(which == DialogInterface.BUTTON_NEGATIVE) {
			Intent intentOpenSettings = new Intent(Settings.ACTION_SETTINGS);
			startActivity(intentOpenSettings);
		}
	}

	private AccountCreationListener createAccountCreationListener() {
		return new AccountCreationListener() {
			@Override
			public void onAccountCreatedOrUpdated() {
				ProgressDialogHelper.dismiss();
				requestProfileUpdateIfNetwork();
			}

			@Override
			public void onAccountCreationFailed() {
				ProgressDialogHelper.dismiss();
				showRetryDialogIfNotInitialised();
			}

		};
	}

	private void registerEventBus() {
		EventBusProvider.getInstance().register(this);
	}

	private void showReviewDialogIfTimePassed() {
		// on first start only schedule the review prompt
		if (PreferencesHelper.getLastReviewAskTime() == 0) {
			PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() + Utils.getReviewIntervalInMilliSec());
		} else if (!PreferencesHelper.isAppReviewed() && PreferencesHelper.getLastReviewAskTime() + Utils.getReviewIntervalInMilliSec() < System.currentTimeMillis()) {
			showReviewDialog();
			PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis());
		}
	}

	/**
	 * Without a network nothing is requested and the data already stored stays shown. A progress
	 * dialog is added only while the database holds no covers.
	 */
	private void requestProfileUpdateIfNetwork() {
		if (NetworkHelper.isNetworkAvailable()) {
			showProgressDialogIfNoCovers();
			new ProfileUpdater(createProfileUpdateListener()).requestUpdate();
		}
	}

	private void showProgressDialogIfNoCovers() {
		// The isShowing check keeps a second dialog from stacking on one already open.
		if (!DatabaseHelper.areCoversInDatabase() && !ProgressDialogHelper.isShowing()) {
			showProgressDialog();
		}
	}

	private UpdateListener<Profile> createProfileUpdateListener() {
		return new UpdateListener<Profile>() {
			@Override
			public void onJsonParsed(Profile data) {}

			// Once new profile data is stored, the kiosk is rebuilt from the database and GCM
			// registration is handled. The two failure callbacks below only toast and close the
			// progress dialog.
			@Override
			public void onDatabaseUpdated(Profile data) {
				setUpKiosk();
				new GcmHelper().handleRegisterGcm(MainActivity.this);
			}

			@Override
			public void onDatabaseUpdateFailed() {
				Toaster.toastLong(R.string.toast_error_profile_persisting_failed);
				dismissProgressDialog();
			}

			@Override
			public void onResponseFailed(String errorDescription) {
				Toaster.toastLong(R.string.toast_error_fetching_profile_failed, errorDescription);
				dismissProgressDialog();
			}

			// The data is unchanged, so only the middle fragment is set up again for the current
			// mode. An existing covers fragment is re-filtered rather than replaced.
			@Override
			public void onNothingDidChange() {
				initMiddleMenuFragment();
			}
		};
	}

	/**
	 * Moving focus to the toolbar container takes it off the search field, and the focus listener
	 * then deselects the search icon.
	 */
	private void dismissKeyboard() {
		UiUtils.dismissKeyboard(this, mSearchInput);
		removeSearchInputFocus();
	}

	private void removeSearchInputFocus() {
		findViewById(R.id.kiosk_toolbar_container).requestFocus();
	}

	/**
	 * A null or empty message is ignored.
	 */
	private void handlePushNotificationIntent(Intent intent) {
		String pushMessage = intent.getStringExtra(INTENT_KEY_PUSH_MESSAGE);
		if (pushMessage != null && !pushMessage.isEmpty()) {
			openPushDialog(pushMessage);
			getIntent().removeExtra(INTENT_KEY_PUSH_MESSAGE);
		}
	}

	private void openPushDialog(String pushMessage) {
		DialogHelper.showSingleAlertDialog(this, R.string.push_title, pushMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
	}

	private void setUpKiosk() {
		// After a profile update the stored category may no longer exist. Falling back to 0
		// selects the "all editions" view, in ALL filter mode. The cleaned id is written back so
		// the next onCreate derives the ALL filter mode from it.
		mSelectedCategoryId = DatabaseHelper.isCategoryInDatabase(mSelectedCategoryId) ? mSelectedCategoryId : Category.CATEGORY_ID_ALL;
		// Only CATEGORIES mode changes here. DOWNLOADED, PURCHASED, BOOKMARKS and SEARCH_RESULTS
		// keep their mode even when the id was reset.
		mFilterMode = mFilterMode == FilterMode.CATEGORIES && mSelectedCategoryId == Category.CATEGORY_ID_ALL ? FilterMode.ALL : mFilterMode;
		PreferencesHelper.setSelectedCategoryId(mSelectedCategoryId);
		// Title, middle fragment, left menu category buttons and imprint button are all refreshed
		// from the new database content.
		initFilterTitle();
		initMiddleMenuFragment();
		mLeftMenuFragment.handleInitCategoryButtons();
		mRightMenuFragment.handleImprintButtonVisibilty();
		handleShowInitalCategoryChooser();
	}

	/**
	 * Runs only once, because the opened-initial flag is set whichever branch runs. The chooser
	 * needs the branding flag and more than one category; with a single category the help screen
	 * opens instead. The chooser's result comes back through onActivityResult with
	 * CATEGORY_REQUEST_CODE.
	 */
	private void handleShowInitalCategoryChooser() {
		if (!PreferencesHelper.isAppOpenedInitial()) {
			if (Branding.getBoolean("initial_category_chooser_enabled") && DatabaseHelper.getCategoriesCount() > 1) {
				startActivityForResult(getDialogIntent(CategoryChooserActivity.class, getString(R.string.choose_category_title), getString(R.string.icon_category)), CATEGORY_REQUEST_CODE);
			} else {
				handleShowHelp();
			}

			PreferencesHelper.setAppOpenedInitial();
		}
	}

	/**
	 * While search results are shown, back returns to all editions instead of leaving the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if (mMiddleFragment instanceof SearchResultsFragment) {
			disableSearchFragment();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns to the all-editions covers, marks that button in the left menu, clears the search
	 * field and shows the delete button again.
	 */
	private void disableSearchFragment() {
		setSelectedCategory(Category.CATEGORY_ID_ALL, getString(R.string.button_text_all_editions));
		mLeftMenuFragment.setAllEditionsButtonSelected();
		handleSearchClosed();
	}

	/**
	 * Every result is first checked here for a category choice, then passed on to the middle
	 * fragment, the left menu fragment and the billing helper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		handleSelectedCategory(requestCode, resultCode, intent);
		mMiddleFragment.onActivityResult(requestCode, resultCode, intent);
		mLeftMenuFragment.onActivityResult(requestCode, resultCode, intent);
		handleGooglePurchaseIntent(requestCode, resultCode, intent);
	}

	/**
	 * A billing call that fails because the API is not initialised is shown as a toast.
	 */
	private void handleGooglePurchaseIntent(int requestCode, int resultCode, Intent intent) {
		try {
			mInAppBillingHelper.handleGooglePurchaseIntent(requestCode, resultCode, intent);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handlePushNotificationIntent(intent);
	}

	/**
	 * A missing category_id extra falls back to the all-categories id, which setSelectedCategory
	 * turns into ALL mode.
	 */
	private void handleSelectedCategory(int requestCode, int resultCode, Intent intent) {
		if (intent != null) {
			if (requestCode == CATEGORY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				long categoryId = intent.getLongExtra("category_id", Category.CATEGORY_ID_ALL);
				String categoryName = intent.getStringExtra("category_name");
				setSelectedCategory(categoryId, categoryName);
			}

			handleShowHelp();
		}
	}

	/**
	 * A null or empty categoryName leaves the title as it was, because setFilterTitle ignores it.
	 */
	private void setSelectedCategory(long categoryId, String categoryName) {
		// The choice is persisted, so the next onCreate restores the mode for this id: CATEGORIES,
		// or ALL for id 0.
		PreferencesHelper.setSelectedCategoryId(categoryId);
		mFilterMode = categoryId == Category.CATEGORY_ID_ALL ? FilterMode.ALL : FilterMode.CATEGORIES;
		mSelectedCategoryId = categoryId;
		handleShowCoversOfCategory(categoryId);
		setFilterTitle(categoryName);
		mLeftMenuFragment.setButtonSelectedByCategoryId(mSelectedCategoryId);
		hideSearchCloseButton();
	}

	private void handleShowHelp() {
		if (Branding.getBoolean("help_enabled")) {
			startActivity(new Intent(this, HelpKioskActivity.class));
		}
	}

	public void onClickCloseSearch(View view) {
		disableSearchFragment();
	}

	public void onClickLeftMenuIcon(View view) {
		mSlidingMenu.showMenu(true);
		FlurryHelper.logEvent("kiosk_show_filter_navigation");
	}

	public void onClickRightMenuIcon(View view) {
		mSlidingMenu.showSecondaryMenu(true);
		FlurryHelper.logEvent("kiosk_show_user_navigation");
	}

	/**
	 * The field is read through findViewById, which gives the same view as mSearchInput. Delete
	 * mode ends before the search starts.
	 */
	public void onClickSearchIcon(View view) {
		initSearchPhrase();
		disableDeleteModeInMiddleFragment();
		handleSearchPhrase();
	}

	private void initSearchPhrase() {
		EditText searchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
		mSearchPhrase = searchInput.getText().toString();
	}

	private void handleSearchPhrase() {
		// More than two characters are required: "ab" only shows a toast, while "abc" switches to
		// SEARCH_RESULTS. The keyboard is dismissed in both cases.
		if (mSearchPhrase.length() > 2) {
			mFilterMode = FilterMode.SEARCH_RESULTS;
			handleShowSearchResultsFragment();
			FlurryHelper.logEvent("show_search", "kiosk");
			// setFilterTitle ignores the empty string, so the old title stays until
			// onSearchFinished replaces it with the result count.
			setFilterTitle("");
		} else {
			Toaster.toastLong(R.string.toast_search_phrase_not_valid);
		}
		dismissKeyboard();

	}

	private void handleShowSearchResultsFragment() {
		if (mMiddleFragment instanceof SearchResultsFragment) {
			doSearch();
		} else {
			showSearchResultsFragment();
		}
	}

	private void doSearch() {
		if (mMiddleFragment instanceof SearchResultsFragment) {
			((SearchResultsFragment) mMiddleFragment).handleSearch(mSearchPhrase);
		}
	}

	public void onClickSharing(View view) {
		Intent intent = getDialogIntent(SharingActivity.class, getString(R.string.button_text_social_media), getString(R.string.icon_share));
		startActivity(intent);
		FlurryHelper.logEvent("kiosk_layer_sharing");
	}

	public void onClickImprint(View view) {
		Intent intent = getDialogIntent(ImprintActivity.class, getString(R.string.button_text_imprint), getString(R.string.icon_imprint));
		startActivity(intent);
		FlurryHelper.logEvent("kiosk_layer_terms");
	}

	public void onClickRestore(View view) {
		showRestoreDialogIfNetwork();
		FlurryHelper.logEvent("kiosk_layer_restore");
	}

	public void showRestoreDialogIfNetwork() {
		if (NetworkHelper.isNetworkAvailable()) {
			showRestoreDialog();
		} else {
			Toaster.toastLong(R.string.toast_no_internet_connection);
		}
	}

	private void showRestoreDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleRestoreDialogClick(which);
			}
		};

		DialogHelper.showAlertDialog(
				this,
				R.string.alert_dialog_restore_purchases_title,
				R.string.alert_dialog_restore_purchases_message,
				listener
		);

	}

	/**
	 * Only the positive button restores purchases. Any other button does nothing here.
	 */
	private void handleRestoreDialogClick(int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			mInAppBillingHelper.handleRestorePurchases();
		}
	}

	public void onClickHelp(View view) {
		Intent intent = new Intent(this, HelpKioskActivity.class);
		startActivity(intent);
		FlurryHelper.logEvent("show_help", "kiosk");
	}

	public void onClickSettings(View view) {
		startActivity(getDialogIntent(SettingsActivity.class, getString(R.string.button_text_settings), getString(R.string.icon_settings)));
		FlurryHelper.logEvent("kiosk_layer_settings");
	}

	public void onClickLogo(View view) {
		Utils.openExternalBrowser(this, Branding.getString("shop_logo_url"));
	}

	public void onClickSigning(View view) {
		// A logged-in user is asked to confirm logout. Anyone else gets the login screen, titled
		// as login and register when the registration_enabled flag is on.
		if (PreferencesHelper.isUserLoggedIn()) {
			showLogoutDialog();
		} else {
			int buttonTextId = Branding.getBoolean("registration_enabled") ? R.string.button_text_login_and_register : R.string.button_text_login;
			startActivity(getDialogIntent(LoginActivity.class, getString(buttonTextId), getString(R.string.icon_user)));
			FlurryHelper.logEvent("kiosk_layer_login");
		}
	}

	private void showLogoutDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleLogoutDialogClick(which);
			}
		};

		DialogHelper.showAlertDialog(
				this,
				R.string.alert_dialog_deleting_edition_after_logout_title,
				R.string.alert_dialog_deleting_edition_after_logout_message,
				listener
		);
	}

	private void handleLogoutDialogClick(int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			trySendLogoutUserRequest();
		}
	}

	private void trySendLogoutUserRequest() {
        try {
			sendLogoutUserRequest();
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
	}

	private void sendLogoutUserRequest() throws ApiNotInitializedException {
		showProgressDialog();
		// The progress dialog opened here is dismissed either by the deletion listener or on
		// request or parse failure.
		ServerHelper.sendLogoutUserRequest(new DeviceInformation().toJsonString(), createUserLogoutRequestListener());
	}

	/**
	 * A response is parsed and applied by tryLogoutUserFromDevice. A failed request shows its
	 * message and closes the progress dialog.
	 */
	private RequestListener<BufferedReader> createUserLogoutRequestListener() {
		return new RequestListener<BufferedReader>() {
			@Override
			public void onResponse(BufferedReader response, int errorCode) {
				tryLogoutUserFromDevice(response);
			}

			@Override
			public void onResponseFailed(Exception exception) {
				DebugLogger.e("Logout failed " + exception.getMessage(), exception);
				Toaster.toastLong(R.string.toast_error_logout_failed, exception.getMessage());
				dismissProgressDialog();
			}
		};
	}


	/**
	 * Any exception from parsing or the later steps is logged and shown, and closes the progress
	 * dialog. In that case the deletion listener never runs.
	 */
	private void tryLogoutUserFromDevice(BufferedReader response) {
		try {
			logoutUserFromDevice(response);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryLogoutUserFromDevice ::", e);
			Toaster.toastLong(R.string.toast_error_logout_failed, e.getMessage());
			dismissProgressDialog();
		}
	}

	/**
	 * Stores the account returned by the server, marks the user logged out and updates the login
	 * button text. It then deletes and cancels all downloaded editions in the background; the
	 * deletion listener closes the progress dialog and refreshes the covers.
	 */
	private void logoutUserFromDevice(BufferedReader response) throws Exception {
		persistAccountInformation(response);
		PreferencesHelper.setUserIsLoggedIn(false);
		mRightMenuFragment.refreshLoginButtonText();
		FileHelper.deleteAndCancelAllDownloadedEditionsAsync(createDeletionListener());
	}

	/**
	 * A parse failure propagates to tryLogoutUserFromDevice and stops the logout before the
	 * logged-in flag changes.
	 */
	private void persistAccountInformation(BufferedReader reader) throws Exception {
		User user = GsonHelper.parseUserFromReader(reader);
		tryPersistUser(user);
	}

	/**
	 * A persistence failure is only logged, so the logout still goes on to the flag and deletion
	 * steps.
	 */
	private void tryPersistUser(User user) {
		try {
			PersistUserCallable persistUserCallable = new PersistUserCallable(user);
			persistUserCallable.call();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryPersistUser ::", e);
		}
	}

	private AutomatikInvokerTaskListener<Void> createDeletionListener() {
		return new AutomatikInvokerTaskListener<Void>() {
			@Override
			public void onTaskFinished(Void task) {
				dismissProgressDialog();
				refreshCoversData();
			}

		};
	}

	/**
	 * Only a covers fragment is refreshed. Bookmarks and search results are left as they are.
	 */
	private void refreshCoversData() {
		if (mMiddleFragment instanceof CoversFragment) {
			((CoversFragment) mMiddleFragment).refreshCoversData();
		}
	}

	public void onClickSubscription(View view) {
		Intent intent = getDialogIntent(SubscriptionActivity.class, getString(R.string.button_text_subscription), getString(R.string.icon_subscription));
		startActivity(intent);
		FlurryHelper.logEvent("kiosk_layer_subscriptions");

	}

	public void onClickVoucher(View view) {
		Intent intent = getDialogIntent(VoucherActivity.class, getString(R.string.button_text_voucher), getString(R.string.icon_voucher));
		startActivity(intent);
		FlurryHelper.logEvent("kiosk_layer_voucher_code");

	}

	public void onClickReview(View view) {
		showReviewDialog();
	}

	private void showReviewDialog() {
		Intent intent = getDialogIntent(ReviewActivity.class, getString(R.string.rate_view_title), getString(R.string.icon_purchased));
		startActivity(intent);
	}

	/**
	 * Puts the header title and icon strings under fixed extra keys. Every dialog-style activity
	 * started from this class gets its intent here.
	 */
	private Intent getDialogIntent(Class clazz, String title, String icon) {
		Intent intent = new Intent(this, clazz);
		intent.putExtra("dialog_header_title", title);
		intent.putExtra("dialog_header_icon", icon);
		return intent;
	}

	/**
	 * Delivered by the Otto bus only between onResume and onPause. The event's description is
	 * passed along as an extra.
	 */
	@Subscribe
	public void onClickCoverInfoButton(CoverInfoEvent event) {
		Intent intent = getDialogIntent(CoverDescriptionActivity.class, getString(R.string.cover_description_title), getString(R.string.icon_info));
		intent.putExtra("intent_extra_cover_description", event.mDescription);
		startActivity(intent);
		FlurryHelper.logEvent("kiosk_show_edition_info");
	}

	/**
	 * The all-categories id is persisted, so the next start without saved state opens in ALL.
	 */
	public void onClickAllButton(View view) {
		PreferencesHelper.setSelectedCategoryId(Category.CATEGORY_ID_ALL);
		mFilterMode = FilterMode.ALL;
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		handleShowCoversOfCategory(Category.CATEGORY_ID_ALL);
		setFilterTitle(R.string.button_text_all_editions);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_all_editions");
	}

	/**
	 * Clearing the text and focus also resets the icon through the focus listener, and the delete
	 * button that search results hid comes back.
	 */
	private void handleSearchClosed() {
		mSearchInput.setText("");
		mSearchInput.clearFocus();
		mLeftMenuFragment.showDeleteButton();
	}

	/**
	 * The stored id is reset to all-categories, so a later start without saved state opens in ALL,
	 * not DOWNLOADED. The mode is set before handleShowCoversWithoutCategory, because a new covers
	 * fragment takes it at construction.
	 */
	public void onClickDownloadedButton(View view) {
		PreferencesHelper.setSelectedCategoryId(Category.CATEGORY_ID_ALL);
		CoversFragment.setSelectedCategoryId(Category.CATEGORY_ID_ALL);
		mFilterMode = FilterMode.DOWNLOADED;
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		handleShowCoversWithoutCategory();
		setFilterTitle(R.string.button_text_downloaded_editions);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_downloaded_editions");
	}

	/**
	 * An existing covers fragment is re-filtered in place by mode. Otherwise a new one is created
	 * with the all-categories id.
	 */
	private void handleShowCoversWithoutCategory() {
		if (mMiddleFragment instanceof CoversFragment) {
			((CoversFragment) mMiddleFragment).setCoversOfFilter(mFilterMode);
		} else {
			showCoversFragment(Category.CATEGORY_ID_ALL);
		}
	}

	public void onClickPurchasedButton(View view) {
		PreferencesHelper.setSelectedCategoryId(Category.CATEGORY_ID_ALL);
		mFilterMode = FilterMode.PURCHASED;
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		handleShowCoversWithoutCategory();
		setFilterTitle(R.string.button_text_purchased_editions);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_purchased_editions");
	}

	/**
	 * Bookmarks leave the stored category id alone, so a later start without saved state returns
	 * to the category chosen before.
	 */
	public void onClickBookmarksButton(View view) {
		mFilterMode = FilterMode.BOOKMARKS;
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		showBookmarksFragment();
		setFilterTitle(R.string.button_text_bookmarks);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_bookmarks");
	}

	public void onClickDeleteButton(View view) {
		toggleDeleteModeInMiddleFragment();
	}

	/**
	 * After delete mode is switched, the sliding menu is toggled as well.
	 */
	private void toggleDeleteModeInMiddleFragment() {
		if(mMiddleFragment instanceof CoversFragment) {
			((CoversFragment) mMiddleFragment).toggleDeleteMode();
		} else if(mMiddleFragment instanceof BookmarksFragment) {
			((BookmarksFragment) mMiddleFragment).toggleDeleteMode();
		}
		mSlidingMenu.toggle();
	}

	/**
	 * Applies the category, marks its button in the left menu and closes any search.
	 */
	@Override
	public void onCategoryClick(Category category, View categoryButton) {
		setSelectedCategory(category.getId(), category.mName);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) categoryButton);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_categories");
	}

	/**
	 * Reuses an existing covers fragment where it can, so switching categories doesn't rebuild it.
	 */
	private void handleShowCoversOfCategory(long categoryId) {
		if (mMiddleFragment instanceof CoversFragment) {
			showCoversOfCategory(categoryId);
		} else {
			showCoversFragment(categoryId);
		}
	}

	private void showCoversOfCategory(long categoryId) {
		if (mMiddleFragment instanceof CoversFragment) {
			((CoversFragment) mMiddleFragment).showCoversOfCategory(categoryId);
		}
	}

	/**
	 * The title shows the number of results and of distinct editions. setFilterTitle hides the
	 * close button, so it is shown again afterwards.
	 */
	@Override
	public void onSearchFinished(List<SearchResult> results) {
		mLeftMenuFragment.removeCheckMark();
		int editionCount = getEditionCountFromSearchResults(results);
		setFilterTitle(getString(R.string.search_results_amount, results.size(), editionCount));
		showSearchCloseButton();
	}

	@Override
	public void onOnlineSearchFailed() {
	}

	private void showSearchCloseButton() {
		findViewById(R.id.kiosk_search_close_button).setVisibility(View.VISIBLE);
	}

	/**
	 * Counts distinct edition ids with a list lookup: results in editions 5, 5 and 7 give 2, while
	 * results.size() is 3.
	 */
	private int getEditionCountFromSearchResults(List<SearchResult> results) {
		List<Long> editionCount = new ArrayList<Long>();
		for (SearchResult result : results) {
			if (!editionCount.contains(result.mEditionId)) {
				editionCount.add(result.mEditionId);
			}
		}
		return editionCount.size();
	}

	/**
	 * Releases the service bindings held by the shared billing helper instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mInAppBillingHelper.unbindServices();
	}

	/**
	 * The mode is saved by name so that initSavedInstanceState can turn it back into the enum. The
	 * keys are written before super is called.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(BUNDLE_KEY_FILTER_MODE, mFilterMode.name());
		outState.putString(BUNDLE_KEY_SEARCH_PHRASE, mSearchPhrase);
		outState.putLong(BUNDLE_KEY_SELECTED_CATEGORY, mSelectedCategoryId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Opening either menu ends delete mode in the middle fragment and posts DisableDeleteModeEvent
	 * to other subscribers. The logged event tells which of the two menus opened.
	 */
	@Override
	public void onOpened() {
		disableDeleteModeInMiddleFragment();
		EventBusProvider.getInstance().post(new DisableDeleteModeEvent());
		FlurryHelper.logEvent(mSlidingMenu.isSecondaryMenuShowing() ? "kiosk_show_user_navigation" : "kiosk_show_filter_navigation");
	}
}
