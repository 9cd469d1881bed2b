/*
 * Feeds a sticky-header grid of bookmarks, where each cell shows the bookmark's image, page number
 * and cover title, and cells are grouped under headers keyed by the bookmark's edition id. getView
 * and getHeaderView each first obtain a view and point the shared mHolder or mHeaderHolder field
 * at its holder, then fill that holder. The setup helpers therefore only work when called after
 * that step. The delete icon follows the base class's delete mode, and refreshBookmarks swaps the
 * list and redraws.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.views.IconView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.InvalidObjectException;
import java.util.List;

public class BookmarksGridAdapter extends BaseDeletableImageAdapter<Bookmark> implements StickyGridHeadersSimpleAdapter {

	private static final String LOG_TAG = BookmarksGridAdapter.class.getSimpleName();

	/**
	 * Backing list, replaced as a whole by refreshBookmarks; grid positions index straight into
	 * it.
	 */
	private List<Bookmark> mBookmarks;
	private LayoutInflater mInflater;
	/**
	 * Decoded once here and passed to every image load as the placeholder bitmap.
	 */
	private final Bitmap mDefaultBitmap;
	/**
	 * Holder of the header view most recently obtained; header setup writes through it, so it must
	 * be set before that setup runs.
	 */
	private HeaderViewHolder mHeaderHolder;
	/**
	 * Holder of the cell most recently obtained in getView; all cell setup helpers write through
	 * it.
	 */
	private ViewHolder mHolder;

	public BookmarksGridAdapter(AdapterView adapterView, List<Bookmark> bookmarks) {
		super(adapterView, bookmarks);

		mContext = adapterView.getContext();
		mBookmarks = bookmarks;
		mDefaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_default);
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mBookmarks.size();
	}

	@Override
	public Bookmark getItem(int position) {
		return mBookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids come from getInternalId, while header grouping uses getEditionId.
		return mBookmarks.get(position).getInternalId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Order matters: this call sets mHolder for the view being returned, and
		// setUpGridItemLayout then writes through mHolder.
		View itemView = getViewAndInitHolder(convertView);
		setUpGridItemLayout(position);
		return itemView;
	}

	private View getViewAndInitHolder(View convertView) {
		// A recycled view already carries its ViewHolder as its tag, so a holder is built only
		// when a view is freshly inflated.
		if (convertView == null) {
			convertView = inflateViewAndInitHolder();
		}
		else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	private View inflateViewAndInitHolder() {
		View convertView = mInflater.inflate(R.layout.bookmarks_grid_item, null);
		mHolder = new ViewHolder();
		mHolder.mImage = (ImageView) convertView.findViewById(R.id.bookmarks_grid_item_image);
		mHolder.mTitle = (TextView) convertView.findViewById(R.id.bookmarks_grid_item_title);
		mHolder.mPageNumber = (TextView) convertView.findViewById(R.id.bookmarks_grid_item_page_number);
		mHolder.mDeleteIcon = (IconView) convertView.findViewById(R.id.bookmarks_grid_item_delete_icon);
		convertView.setTag(mHolder);
		return convertView;
	}

	private void setUpGridItemLayout(int position) {
		Bookmark bookmark = mBookmarks.get(position);
		handleSetUpImage(bookmark);
		trySetUpTexts(bookmark);
		checkEditMode();
	}

	private void handleSetUpImage(Bookmark bookmark) {
		// The image is reloaded only when the base class's shouldUpdateImage returns true;
		// otherwise a recycled cell keeps the bitmap it already shows.
		if (shouldUpdateImage()) {
			tryLoadBitmapWithAnimation(bookmark);
		}
	}

	private void tryLoadBitmapWithAnimation(Bookmark bookmark) {
		try {
			BitmapLoader.loadBitmapWithAnimation(bookmark.getBookmarkImagePath(), mHolder.mImage, mDefaultBitmap);
		}
		catch (Exception e) {
			// Any load failure is logged and swallowed, so one bad image path does not stop the
			// cell from being bound.
			Log.e(LOG_TAG, ":: tryLoadBitmapWithAnimation ::", e);
		}
	}

	private void trySetUpTexts(Bookmark bookmark) {
		try {
			setUpTexts(bookmark);
		}
		catch (Exception e) {
			// The page number is set before the title, so if getCoverTitle throws, the new page
			// number stays and only the title is cleared.
			Log.e(LOG_TAG, ":: trySetUpTexts ::", e);
			mHolder.mTitle.setText(null);
		}
	}

	private void setUpTexts(Bookmark bookmark) throws EditionNotFoundException {
		mHolder.mPageNumber.setText(mContext.getString(R.string.page, bookmark.getPageNumber()));
		mHolder.mTitle.setText(bookmark.getCoverTitle());
	}

	private void checkEditMode() {
		// Visibility is set in both branches because a recycled cell may still show the icon from
		// its previous binding.
		if (isInDeleteMode()) {
			mHolder.mDeleteIcon.setVisibility(View.VISIBLE);
		}
		else {
			mHolder.mDeleteIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes the passed list as the new backing list and calls notifyDataSetChanged.
	 */
	public void refreshBookmarks(List<Bookmark> bookmarks) {
		mBookmarks = bookmarks;
		notifyDataSetChanged();
	}

	@Override
	public long getHeaderId(int position) {
		// Bookmarks whose edition cannot be found fall back to 0, so they all share one header id;
		// the sticky-headers grid draws adjacent positions with equal ids under one header.
		long editionId = 0;

		try {
			editionId = mBookmarks.get(position).getEditionId();
		}
		catch (EditionNotFoundException e) {
			Log.e(LOG_TAG, ":: getHeaderId ::", e);
		}

		return editionId;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
		// Same order rule as getView: this sets mHeaderHolder before setUpListHeaderItemLayout
		// uses it.
		View headerView = getHeaderViewAndInitHolder(convertView);
		setUpListHeaderItemLayout(position);
		return headerView;
	}

	private View getHeaderViewAndInitHolder(View convertView) {
		if (convertView == null) {
			convertView = inflateHeaderViewAndInitHolder();
		}
		else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}
		return convertView;
	}

	private View inflateHeaderViewAndInitHolder() {
		View convertView = mInflater.inflate(R.layout.bookmark_list_header_item, null, true);
		mHeaderHolder = new HeaderViewHolder();
		mHeaderHolder.mEditionTitle = (TextView) convertView.findViewById(R.id.bookmark_header_item_edition_title);
		convertView.setTag(mHeaderHolder);
		return convertView;
	}

	private void setUpListHeaderItemLayout(int position) {
		Bookmark bookmark = mBookmarks.get(position);
		trySetUpHeaderTexts(bookmark);
	}

	private void trySetUpHeaderTexts(Bookmark bookmark) {
		try {
			setUpHeaderTexts(bookmark);
		}
		catch (Exception e) {
			// Any failure, including the declared InvalidObjectException or
			// EditionNotFoundException, clears the header title so a recycled header does not keep
			// an earlier title.
			Log.e(LOG_TAG, ":: trySetUpHeaderTexts ::" + e, e);
			mHeaderHolder.mEditionTitle.setText(null);
		}
	}

	private void setUpHeaderTexts(Bookmark bookmark) throws InvalidObjectException, EditionNotFoundException {
		mHeaderHolder.mEditionTitle.setText(bookmark.getCoverTitle());
	}

	/**
	 * Caches a cell's child views and is stored as the cell's tag, so findViewById runs only once
	 * per inflated view.
	 */
	private class ViewHolder {
		private ImageView mImage;
		private TextView mTitle;
		private TextView mPageNumber;
		private IconView mDeleteIcon;
	}

	private class HeaderViewHolder {
		private TextView mEditionTitle;
	}
}
