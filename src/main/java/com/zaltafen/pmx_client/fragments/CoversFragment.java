/*
 * Shows edition covers from DatabaseHelper in an animated, deletable grid, filtered by FilterMode
 * and, in CATEGORIES mode, by a selected category id. Choosing a category first shows the cached
 * covers. With network available, it then runs an updater whose listener reloads the grid, creates
 * or updates the pagination scroll listener and dismisses any progress dialog. Between onResume
 * and onPause the fragment is registered on the Otto bus, where cover, download, parse and network
 * events refresh the grid. Delete mode removes an edition's files on a background task and cancels
 * its running download.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.haarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.CoversGridAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseDeletableGridFragment;
import com.zaltafen.pmx_client.listener.CoversGridOnScrollListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.updaters.CategoryCoversUpdater;
import com.zaltafen.pmx_client.updaters.CoversUpdater;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoversUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCanceledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class CoversFragment extends BaseDeletableGridFragment<Cover> {
	private final static String LOG_TAG = CoversFragment.class.getSimpleName();

	/**
	 * Matched in onActivityResult so the grid's data is refreshed, images aside, whenever the
	 * reader returns.
	 */
	public final static int REQUEST_CODE_OPEN_READER = 1001;

	private final static String BUNDLE_KEY_FILTER_MODE = "filter_mode";

	/**
	 * Static, so the selected category is shared by every instance and is set both by the
	 * two-argument constructor and by setSelectedCategoryId.
	 */
	private static long mSelectedCategoryId = Category.CATEGORY_ID_ALL;

	private CoversGridAdapter mGridAdapter;

	private FilterMode mFilterMode = FilterMode.ALL;

	private View mLayout;

	private CoversGridOnScrollListener mOnScrollListener;

	public CoversFragment() {
		super(R.layout.covers_fragment, R.id.covers_grid);
	}

	public CoversFragment(FilterMode mode, long categoryId) {
		super(R.layout.covers_fragment, R.id.covers_grid);

		mFilterMode = mode;
		mSelectedCategoryId = categoryId;
	}

	public static void setSelectedCategoryId(int id) {
		mSelectedCategoryId = id;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);

		mLayout = view;

		// Needs the category to exist in the database; otherwise mOnScrollListener stays null
		// until a finished update creates it in handleUpdateOnScrollListener.
		tryInitOnScrollListener();
	}

	private void tryInitOnScrollListener() {
		try {
			initOnScrollListener(DatabaseHelper.getCategory(mSelectedCategoryId));
		} catch (CategoryNotFoundException e) {
			Log.e(LOG_TAG, ":: tryInitOnScrollListener ::" + e.getMessage());
		}

	}

	private void initOnScrollListener(Category category) {
		View coversFragmentPaginationProgressBar = mLayout
				.findViewById(R.id.covers_fragment_pagination_progress_bar);

		mOnScrollListener = new CoversGridOnScrollListener(coversFragmentPaginationProgressBar, category,
				mFilterMode);
		mGridView.setOnScrollListener(mOnScrollListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The saved filter mode must be restored before the adapter is built, since getCovers
		// reads mFilterMode.
		initSavedInstanceState(savedInstanceState);
		initCoversGridAdapter();
	}

	private void initSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String filterModeName = savedInstanceState.getString(BUNDLE_KEY_FILTER_MODE);
			// valueOf needs the exact constant name written by onSaveInstanceState.
			mFilterMode = FilterMode.valueOf(filterModeName);
		}
	}

	private void initCoversGridAdapter() {
		List<Cover> covers = getCovers();
		mGridAdapter = new CoversGridAdapter(mGridView, covers);

		initSwingBottomInAnimation();
	}

	private List<Cover> getCovers() {
		List<Cover> covers;
		// Selects the database query for the current filter; only CATEGORIES uses
		// mSelectedCategoryId, and any other mode falls back to all covers.
		switch (mFilterMode) {
		case ALL:
			covers = DatabaseHelper.getCovers();
			break;
		case DOWNLOADED:
			covers = DatabaseHelper.getDownloadedCovers();
			break;
		case PURCHASED:
			covers = DatabaseHelper.getPurchasedCovers();
			break;
		case CATEGORIES:
			covers = DatabaseHelper.getCoversOfCategory(mSelectedCategoryId);
			break;
		default:
			covers = DatabaseHelper.getCovers();
			break;
		}
		return covers;
	}

	private void initSwingBottomInAnimation() {
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				mGridAdapter);
		// The wrapper is given the grid before it becomes the grid's adapter, while mGridAdapter
		// is kept for direct data updates.
		swingBottomInAnimationAdapter.setAbsListView(mGridView);

		mGridView.setAdapter(swingBottomInAnimationAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration here pairs with unregistering in onPause, so bus events reach the fragment
		// only while it is resumed.
		registerEventBus();
	}

	@Override
	public void onPause() {
		super.onPause();

		EventBusProvider.getInstance().unregister(this);
	}

	public void refreshCoversDataExceptImages() {
		mGridAdapter.refreshCoversDataExceptImages(getCovers());
	}

	private void registerEventBus() {
		EventBusProvider.getInstance().register(this);
	}

	@Override
	public BaseDeletableImageAdapter<Cover> getGridAdapter() {
		return mGridAdapter;
	}

	@Override
	public void onItemClickToDelete(Cover cover) {
		handleDeleteEdition(cover);
		// Runs at once, before any background deletion finishes; onPostExecute refreshes the data
		// again afterwards.
		mGridAdapter.updateViewsExceptImages();
	}

	private void handleDeleteEdition(final Cover cover) {
		// Only an existing edition directory starts a deletion; with nothing on disk, delete mode
		// is simply turned off.
		if (FileHelper.isDirectory(FileHelper.getPathToEdition(cover.mEditionId))) {
			tryDeleteEditionAsync(cover);
		} else {
			disableDeleteMode();
		}
	}

	private void tryDeleteEditionAsync(final Cover cover) {
		// The progress dialog opened here is closed in onPostExecute on the UI thread, after the
		// grid is reloaded.
		ProgressDialogHelper.show(mContext, true);
		Utils.<Void, Void, Void> executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				tryDeleteEdition(cover);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				refreshCoversData();
				ProgressDialogHelper.dismiss();

				// Delete mode ends once no downloaded covers remain in the database.
				checkIfStillCoversLeft();
			}
		});
	}

	public void refreshCoversData() {
		mGridAdapter.refreshCoversData(getCovers());
	}

	private void tryDeleteEdition(Cover cover) {
		try {
			deleteEdition(cover);
		} catch (EditionNotFoundException e) {
			Log.e(LOG_TAG, ":: tryDeleteEdition ::" + e, e);
		}
	}

	private void deleteEdition(Cover cover) throws EditionNotFoundException {
		// Files go first, then any running download of that edition is cancelled.
		FileHelper.deleteFile(FileHelper.getPathToEdition(cover.mEditionId));
		cancelDownloadIfNeeded(cover.mEditionId);
	}

	private void cancelDownloadIfNeeded(long editionId) {
		DownloadManager downloadManager = DownloadManager.getInstance();
		if (downloadManager.isDownloadRunning(editionId)) {
			downloadManager.cancelEditionDownload(editionId);
		}
	}

	private void checkIfStillCoversLeft() {
		if (DatabaseHelper.getDownloadedCoversCount() == 0) {
			disableDeleteMode();
		}
	}

	@Override
	public void onItemClick(Cover cover) {
		handleOpenCover(cover);
	}

	private void handleOpenCover(Cover cover) {
		// Opening needs either a network connection or the edition already in the database, and
		// the fragment must be attached. Otherwise the no-connection toast is shown, even when
		// only the attachment check failed.
		if ((NetworkHelper.isNetworkAvailable() || DatabaseHelper
				.isEditionInDatabase(cover.mEditionId)) && isAdded()) {
			ActivityLauncher.launchReaderActivityForResult(getActivity(), cover, REQUEST_CODE_OPEN_READER);

			DatabaseHelper.setCoverNewBadge(cover);
		} else {
			toastLong(R.string.toast_no_internet_connection);
		}
	}

	@Override
	public void toggleDeleteMode() {
		if (Branding.getBoolean("deletion_mode_enabled")) {
			toggleDeleteModeIfNeeded();
		}
	};

	private void toggleDeleteModeIfNeeded() {
		// Counts downloaded covers of the selected category, not of the current filter.
		if (DatabaseHelper.getDownloadedCoversOfCategory(mSelectedCategoryId).size() > 0) {
			super.toggleDeleteMode();
		} else {
			toastLong(R.string.toast_no_covers_to_delete);
		}
	}

	@Subscribe
	public void onCoversUpdated(CoversUpdatedEvent event) {
		setCovers();
	}

	private void setCovers() {
		// Skips the reload while the adapter has not been built yet.
		if (mGridAdapter != null) {
			mGridAdapter.setCovers(getCovers());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the filter mode is saved; the category id lives in the static field.
		outState.putString(BUNDLE_KEY_FILTER_MODE, mFilterMode.name());

		super.onSaveInstanceState(outState);
	}

	public void showCoversOfCategory(long categoryId) {
		// For example, CATEGORY_ID_ALL switches to ALL, and any other id switches to CATEGORIES
		// filtered by that id.
		mFilterMode = (categoryId == Category.CATEGORY_ID_ALL ? FilterMode.ALL : FilterMode.CATEGORIES);
		mSelectedCategoryId = categoryId;

		// Cached covers appear at once, before the network update that may replace them.
		setCovers();

		tryRequestCoversUpdateIfNetwork();
	}

	private void tryRequestCoversUpdateIfNetwork() {
		if (NetworkHelper.isNetworkAvailable()) {
			tryRequestCoversUpdate();
		}
	}

	private void tryRequestCoversUpdate() {
		try {
			requestCoversUpdate(DatabaseHelper.getCategory(mSelectedCategoryId));
		} catch (CategoryNotFoundException e) {
			Log.e(LOG_TAG, ":: tryRequestCoversUpdate ::" + e.getMessage());
		}
	}

	private void requestCoversUpdate(Category category) {
		// The all-covers category is fetched by CoversUpdater and every other category by
		// CategoryCoversUpdater; both report to the same kind of listener.
		if (category.mId == Category.CATEGORY_ID_ALL) {
			new CoversUpdater(category, createUpdateListener(category)).requestUpdate();
		} else {
			new CategoryCoversUpdater(category, createUpdateListener(category)).requestUpdate();
		}
	}

	private UpdateListener<CoversContainer> createUpdateListener(final Category category) {
		return new UpdateListener<CoversContainer>() {

			// Parsing alone changes nothing here; the grid reacts once the database is updated.
			@Override
			public void onJsonParsed(CoversContainer container) {
			}

			@Override
			public void onDatabaseUpdated(CoversContainer container) {
				// After a successful update the grid is reloaded, the scroll listener is pointed
				// at this category, in-app billing is re-initialized for the Amazon store, and the
				// progress dialog is closed.
				setCovers();
				handleUpdateOnScrollListener(category);
				refreshAmazonIabProductsIfNeeded();
				dismissProgressDialogIfNeeded();
			}

			@Override
			public void onDatabaseUpdateFailed() {
				// Each failure or no-change path also closes any showing progress dialog, so none
				// is left open.
				toastLong(R.string.toast_error_persisting_covers_failed);
				dismissProgressDialogIfNeeded();
			}

			@Override
			public void onResponseFailed(String message) {
				toastLong(R.string.toast_error_fetching_covers, message);
				dismissProgressDialogIfNeeded();
			}

			@Override
			public void onNothingDidChange() {
				handleUpdateOnScrollListener(category);
				dismissProgressDialogIfNeeded();
			}

		};
	}

	private void handleUpdateOnScrollListener(Category category) {
		// Creates the listener on first use, covering the case where initViews could not find the
		// category.
		if (mOnScrollListener == null) {
			initOnScrollListener(category);
		} else {
			mOnScrollListener.updateListener(category, mFilterMode);
		}
	}

	private void refreshAmazonIabProductsIfNeeded() {
		if (Branding.isAmazonAppStore()) {
			InAppBillingHelper.getInstance().initAmazonIab();
		}
	}

	private void dismissProgressDialogIfNeeded() {
		if (ProgressDialogHelper.isShowing()) {
			ProgressDialogHelper.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_OPEN_READER) {
			refreshCoversDataExceptImages();
		}

	}

	/**
	 * Changes the filter, reloads the grid with it and passes the same mode to an existing scroll
	 * listener.
	 */
	public void setCoversOfFilter(FilterMode filterMode) {
		mFilterMode = filterMode;
		setCovers();
		setFilterModeToOnScrollListener(filterMode);
	}

	private void setFilterModeToOnScrollListener(FilterMode filterMode) {
		if (mOnScrollListener != null) {
			mOnScrollListener.setFilterMode(filterMode);
		}
	}

	@Subscribe
	public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
		mGridAdapter.updateViewsExceptImages();
	}

	@Subscribe
	public void onEditionParsed(EditionParsedEvent event) {
		mGridAdapter.updateViewsExceptImages();
	}

	@Subscribe
	public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
		mGridAdapter.updateViewsExceptImages();
	}

	@Subscribe
	public void onDownloadCanceled(DownloadCanceledEvent event) {
		// In DOWNLOADED mode the list is re-queried from the database, while other modes call the
		// adapter's no-argument refresh without a new query.
		if (mFilterMode == FilterMode.DOWNLOADED) {
			refreshCoversData();
		} else {
			mGridAdapter.refreshCoversDataExceptImages();
		}
	}

	@Subscribe
	public void onNetworkChanged(NetworkChangedEvent event) {
		mGridAdapter.updateViewsExceptImages();
	}
}
