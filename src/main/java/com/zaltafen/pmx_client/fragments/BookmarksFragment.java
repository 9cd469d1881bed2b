/*
 * Shows the saved bookmarks from DatabaseHelper in a deletable sticky-header grid, and opens the
 * reader at a bookmarked page when one is tapped. The adapter is built in onActivityCreated, after
 * the base class has set up the views. Every later change re-reads the bookmarks from the database
 * and matches the empty-state text to the adapter's count; such changes are a deletion or a return
 * from the reader under REQUEST_CODE_OPEN_READER. Delete mode is guarded by a branding flag and
 * ends once the last bookmark is gone.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.BookmarksGridAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseDeletableGridFragment;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class BookmarksFragment extends BaseDeletableGridFragment<Bookmark> {
	private final static String LOG_TAG = BookmarksFragment.class.getSimpleName();

	/**
	 * Request code passed when launching the reader; onActivityResult matches it so bookmarks are
	 * re-read whenever the reader returns.
	 */
	public final static int REQUEST_CODE_OPEN_READER = 1001;

	private BookmarksGridAdapter mGridAdapter;
	private TextView mNoBookmarksText;

	public BookmarksFragment() {
		super(R.layout.bookmarks_fragment, R.id.bookmarks_grid);
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);

		initNoBookmarksText(view);
	}

	private void initNoBookmarksText(View view) {
		mNoBookmarksText = (TextView) view
				.findViewById(R.id.bookmarks_fragment_no_bookmarks_text);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initBookmarksGridAdapter();
	}

	private void initBookmarksGridAdapter() {
		// Skipped when the fragment is not attached, in which case mGridAdapter stays null.
		if (isAdded()) {
			List<Bookmark> bookmarks = DatabaseHelper.getBookmarks();
			mGridAdapter = new BookmarksGridAdapter(mGridView, bookmarks);
			mGridView.setAdapter(mGridAdapter);

			handleNoBookmarksTextVisibility();
		}
	}

	@Override
	protected void initGridView(View view) {
		super.initGridView(view);
		
		// Replaces the grid reference set by the base class with the sticky-header grid from this
		// layout.
		mGridView = (StickyGridHeadersGridView) view.findViewById(R.id.bookmarks_grid);
	}

	@Override
	public BaseDeletableImageAdapter<Bookmark> getGridAdapter() {
		return mGridAdapter;
	}

	@Override
	public void onItemClickToDelete(Bookmark bookmark) {
		// The emptiness check runs even if the deletion failed, so delete mode stays on while
		// bookmarks remain.
		tryDeleteBookmark(bookmark);
		checkIfStillBookmarksLeft();
	}

	private void tryDeleteBookmark(Bookmark bookmark) {
		try {
			deleteBookmark(bookmark);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
		}
	}

	private void deleteBookmark(Bookmark bookmark) throws PageNotFoundException,
			BookmarkNotFoundException, EditionNotFoundException {
		DatabaseHelper.deleteBookmark(bookmark);
		refreshBookmarks();
	}

	private void refreshBookmarks() {
		mGridAdapter.refreshBookmarks(DatabaseHelper.getBookmarks());
		handleNoBookmarksTextVisibility();
	}

	private void checkIfStillBookmarksLeft() {
		if (DatabaseHelper.getBookmarksCount() == 0) {
			disableDeleteMode();
		}
	}

	@Override
	public void onItemClick(Bookmark bookmark) {
		tryOpenEdition(bookmark);
	}

	private void tryOpenEdition(Bookmark bookmark) {
		try {
			openEdition(bookmark);
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
			toastLong(R.string.toast_edition_not_published);
		} catch (EditionNotFoundException e) {
			Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
			toastLong(R.string.toast_edition_not_published);
		} catch (PageNotFoundException e) {
			Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
			tryOpenEditionOnPaymentPage(bookmark);
		}
	}

	@Override
	public void toggleDeleteMode() {
		// When the branding flag is false the toggle is silently ignored.
		if (Branding.getBoolean("deletion_mode_enabled")) {
			toggleDeleteModeIfNeeded();
		}
	};

	private void toggleDeleteModeIfNeeded() {
		if (DatabaseHelper.getBookmarks().size() > 0) {
			super.toggleDeleteMode();
		} else {
			toastLong(R.string.toast_no_bookmarks_to_delete);
		}
	}

	private void openEdition(Bookmark bookmark) throws CoverNotFoundException,
			PageNotFoundException, EditionNotFoundException {
		Cover cover = DatabaseHelper.getCover(bookmark.getEditionId());
		ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(),
				cover, bookmark.getPageIndex(), REQUEST_CODE_OPEN_READER);
	}

	private void tryOpenEditionOnPaymentPage(Bookmark bookmark) {
		try {
			openEditionOnPaymentPage(bookmark);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryOpenEditionOnPaymentPage ::", e);
		}
	}

	/**
	 * Passes the edition's page count as the page index, so an edition with 12 pages is opened at
	 * index 12; the count is narrowed from long to int.
	 */
	private void openEditionOnPaymentPage(Bookmark bookmark)
			throws CoverNotFoundException, EditionNotFoundException {
		long editionId = bookmark.getEditionId();
		Cover cover = DatabaseHelper.getCover(editionId);
		int pagesCount = (int) DatabaseHelper.getPagesCountOfEdition(editionId);

		ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(),
				cover, pagesCount, REQUEST_CODE_OPEN_READER);
	}

	private void handleNoBookmarksTextVisibility() {
		// Shown only while the adapter holds no items, for example after the last bookmark is
		// deleted.
		mNoBookmarksText
				.setVisibility(mGridAdapter.getCount() == 0 ? View.VISIBLE
						: View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_OPEN_READER) {
			refreshBookmarks();
		}
	}

}
