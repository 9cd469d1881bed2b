/*
 * Supplies toolbar list rows for bookmarks, each showing the bookmarked page's image and its page
 * number, plus a delete icon while delete mode is on. getView takes the parent's context, then
 * inflates a row or reuses a recycled one together with the ViewHolder stored in its tag. It then
 * fills that holder from the bookmark at the position. The holder of the row being bound sits in
 * the shared mHolder field between these steps, so they depend on running in that order for each
 * row.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.views.IconView;

import java.util.ArrayList;
import java.util.List;

public class ToolbarBookmarkAdapter extends BaseToolbarAdapter<Bookmark> {

	private static final String LOG_TAG = ToolbarBookmarkAdapter.class.getSimpleName();

    private Context mContext;

	private Bitmap mDefaultBitmap;
    private List<Bookmark> mBookmarks = new ArrayList<>();
	private ViewHolder mHolder;
    private boolean mIsDeleteMode;

	public ToolbarBookmarkAdapter(List<Bookmark> pBookmarks) {
        mBookmarks = pBookmarks;
        // Decoded once and passed as the placeholder for every row while its bookmark image loads.
        mDefaultBitmap = BitmapFactory.decodeResource(PMXApplication.getInstance().getResources(), R.drawable.cover_default);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Must come first, because inflating a new row reads mContext.
		initContext(parent);
		convertView = getViewAndInitHolder(convertView);
		trySetUpListItemLayout(position);
		return convertView;
	}

	private void initContext(ViewGroup parent) {
		mContext = parent.getContext();
	}

	private View getViewAndInitHolder(View convertView) {
		// A recycled view already carries its holder in the tag, so only new views are inflated
		// and searched for child views.
		if(convertView == null) {
			convertView = inflateViewAndInitHolder();
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	private View inflateViewAndInitHolder() {
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.toolbar_adapter_item_bookmark, null);
		mHolder = new ViewHolder();
		mHolder.mImageView = (ImageView) convertView.findViewById(R.id.toolbar_adapter_bookmark_item_image);
		mHolder.mPageNumber = (TextView) convertView.findViewById(R.id.toolbar_adapter_bookmark_item_page_number);
		mHolder.mDeleteIcon = (IconView) convertView.findViewById(R.id.toolbar_adapter_bookmark_delete_icon);

		convertView.setTag(mHolder);
		return convertView;
	}

	private void trySetUpListItemLayout(int position) {
		try {
			setUpListItemLayout(position);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: trySetUpListItemLayout ::", e);
		}
	}

	private void setUpListItemLayout(int position) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
		Bookmark bookmark = mBookmarks.get(position);
		BitmapLoader.loadBitmapWithAnimation(bookmark.getBookmarkImagePath(), mHolder.mImageView, mDefaultBitmap);
		// The bookmark's page number fills the format argument of R.string.page.
		mHolder.mPageNumber.setText(mContext.getString(R.string.page, bookmark.getPageNumber()));

		showDeleteIconIfNecessary();
	}

	private void showDeleteIconIfNecessary() {
		// Both branches set visibility, because a recycled row may carry the other state.
		if (mIsDeleteMode) {
			mHolder.mDeleteIcon.setVisibility(View.VISIBLE);
		} else {
			mHolder.mDeleteIcon.setVisibility(View.GONE);
		}
	}

	public void setDeleteMode(boolean pIsInDeleteMode) {
		// Only sets the flag; rows already on screen change when the list binds them again, for
		// example after notifyDataSetChanged.
		mIsDeleteMode = pIsInDeleteMode;
	}

	public boolean isInDeleteMode() {
		return mIsDeleteMode;
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the bookmark's internal id, not from the position.
		return mBookmarks.get(position).getInternalId();
	}

	@Override
	public Bookmark getItem(int position) {
		return mBookmarks.get(position);
	}

	@Override
	public int getCount() {
        return mBookmarks.size();
	}

	@Override
	public ToolbarAdapterType getAdapterType() {
		return ToolbarAdapterType.BOOKMARK;
	}

	@Override
	public boolean isEmpty() {
        // A null list counts as empty here.
        return mBookmarks == null || mBookmarks.isEmpty();
	}

	@Override
	public String getTitle() {
		return PMXApplication.getInstance().getString(R.string.toolbar_title_bookmarks);
	}

	@Override
	public int getToolbarIconId() {
		return R.id.toolbar_button_bookmark;
	}

    @Override
    public void setItems(List<Bookmark> items) {
        // Replaces the list reference rather than its contents, then has the list rebind its rows.
        mBookmarks = items;
        notifyDataSetChanged();
    }

	private class ViewHolder {
		public ImageView mImageView;
		public TextView mPageNumber;
		public IconView mDeleteIcon;
	}

	public long getPageId(int pPosition) throws PageNotFoundException, BookmarkNotFoundException {
		// Maps a list position to the bookmarked page's id; getPageIndex below gives the page's
		// index instead.
		return mBookmarks.get(pPosition).getPageId();
	}

	public int getPageIndex(int pPosition) throws PageNotFoundException {
		return mBookmarks.get(pPosition).getPageIndex();
	}
}
