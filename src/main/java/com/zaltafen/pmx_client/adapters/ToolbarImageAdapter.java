/*
 * Supplies toolbar gallery rows, one per image widget, each loading the widget's file into an
 * image view with a shared default bitmap as the placeholder. getView follows the same order as
 * the bookmark list: take the parent's context, inflate or reuse a row and its ViewHolder through
 * the shared mHolder field, then load the image for the position. refreshVisibleImages lets a
 * caller rebind the list when the widget shown fullscreen is among the visible rows.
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

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class ToolbarImageAdapter extends BaseToolbarAdapter<Widget> {

	private static final String LOG_TAG = ToolbarImageAdapter.class.getSimpleName();

    private Context mContext;

    private Bitmap mDefaultBitmap;
    private List<Widget> mImageWidgets = new ArrayList<>();
	private ViewHolder mHolder;

	public ToolbarImageAdapter(List<Widget> pImageWidgets) {
        mImageWidgets = pImageWidgets;
        // Decoded once and shared as the placeholder for every row.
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

	private View getViewAndInitHolder(View pConvertView) {
		// A recycled view already carries its holder in the tag, so only new views are inflated.
		if (pConvertView == null) {
			pConvertView = inflateViewAndInitHolder();
		} else {
			mHolder = (ViewHolder) pConvertView.getTag();
		}
		return pConvertView;
	}

	private View inflateViewAndInitHolder() {
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.toolbar_adapter_item_image_gallery, null);
		mHolder = new ViewHolder();
		mHolder.mImageView = (ImageView) convertView.findViewById(R.id.toolbar_adapter_image_item_image);

		convertView.setTag(mHolder);
		return convertView;
	}

	private void trySetUpListItemLayout(int pPosition) {
		try {
			setUpListItemLayout(pPosition);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: trySetUpListItemLayout ::" + e, e);
		}
	}

	private void setUpListItemLayout(int pPosition) throws EditionNotFoundException, PageNotFoundException {
		Widget widget = mImageWidgets.get(pPosition);
		BitmapLoader.loadBitmapWithAnimation(widget.getFilePath(), mHolder.mImageView, mDefaultBitmap);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are widget ids, the same ids refreshVisibleImages compares.
		return mImageWidgets.get(position).mId;
	}

    @Override
	public Object getItem(int position) {
		return mImageWidgets.get(position);
	}

	@Override
	public int getCount() {
        return mImageWidgets.size();
	}

	@Override
	public ToolbarAdapterType getAdapterType() {
		return ToolbarAdapterType.IMAGE;
	}

    @Override
	public boolean isEmpty() {
        // A null list counts as empty here.
        return mImageWidgets == null || mImageWidgets.isEmpty();
	}

	@Override
	public String getTitle() {
		return PMXApplication.getInstance().getString(R.string.toolbar_title_images);
	}

	@Override
	public int getToolbarIconId() {
		return R.id.toolbar_button_image;
	}

    @Override
    public void setItems(List<Widget> items) {
        // Replaces the list reference rather than its contents, then has the list rebind its rows.
        mImageWidgets = items;
        notifyDataSetChanged();
    }

	private class ViewHolder {
		ImageView mImageView;
	}

	/**
	 * Checks pChildCount positions starting at pFirstVisiblePosition; for example, first 4 and
	 * count 3 checks 4, 5 and 6. It rebinds the whole list at most once, when one of them holds
	 * the fullscreen widget's id. Each checked position must lie within the list.
	 */
	public void refreshVisibleImages(long pFullscreenShownWidgetId, int pFirstVisiblePosition, int pChildCount) {
		for (int i = 0; i < pChildCount; i++) {
			final int position = pFirstVisiblePosition + i;
			if (pFullscreenShownWidgetId == mImageWidgets.get(position).mId) {
				notifyDataSetChanged();
				break;
			}
		}
	}
}
