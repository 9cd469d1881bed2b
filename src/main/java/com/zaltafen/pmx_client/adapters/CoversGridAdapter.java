/*
 * Feeds a grid of edition covers, each cell showing image, bold title, formatted publish date, new
 * badge, downloaded corner, info icon, delete-mode state and, while downloading, a progress
 * overlay with a cancel icon. Every cover's download status is refreshed in the constructor and
 * whenever the list is replaced or the adapter is notified, so isDownloaded reflects current state
 * when cells bind. getView obtains a cell and sets the shared mHolder, then a fixed sequence of
 * setup steps writes through it, with later steps overriding visibility set by earlier ones.
 * Cancel and info clicks are forwarded through DownloadManager and the event bus.
 */
package com.zaltafen.pmx_client.adapters;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCanceledEvent;
import com.zaltafen.pmx_client.views.IconView;

import java.io.InvalidObjectException;
import java.util.List;

public class CoversGridAdapter extends BaseDeletableImageAdapter<Cover> {

	private static final String LOG_TAG = CoversGridAdapter.class.getSimpleName();

	/**
	 * Backing list; every path that replaces it also re-runs updateDownloadStatus on its covers.
	 */
	private List<Cover> mCovers;
	private ViewHolder mHolder;
	private LayoutInflater mInflater;

	public CoversGridAdapter(AdapterView adapterView, List<Cover> covers) {
		super(adapterView, covers);

		mContext = adapterView.getContext();
		mCovers = covers;
		mInflater = LayoutInflater.from(mContext);
		updateCoverDownloadedStatus();
	}

	public void setCovers(List<Cover> covers) {
		mCovers = covers;
		notifyDataSetChanged();
	}

	/**
	 * Uses the base class's updateViewsExceptImages instead of notifyDataSetChanged, then
	 * refreshes each cover's download status.
	 */
	public void refreshCoversDataExceptImages() {
		updateViewsExceptImages();
		updateCoverDownloadedStatus();
	}

	public void refreshCoversDataExceptImages(List<Cover> covers) {
		mCovers = covers;
		updateViewsExceptImages();
		updateCoverDownloadedStatus();
	}

	public void refreshCoversData(List<Cover> covers) {
		mCovers = covers;
		notifyDataSetChanged();
		updateCoverDownloadedStatus();
	}

	@Override
	public void notifyDataSetChanged() {
		updateCoverDownloadedStatus();
		super.notifyDataSetChanged();
	}

	private void updateCoverDownloadedStatus() {
		for (Cover cover : mCovers) {
			cover.updateDownloadStatus();
		}
	}

	@Override
	public int getCount() {
		return mCovers.size();
	}

	@Override
	public Cover getItem(int position) {
		return mCovers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The edition id serves as item id; isDownloading and download cancellation key on the
		// same id.
		return mCovers.get(position).mEditionId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getViewAndInitHolder must run first so mHolder points at this cell's holder before
		// setUpGridItemLayout writes through it.
		View itemView = getViewAndInitHolder(convertView);
		setUpGridItemLayout(position);
		return itemView;
	}

	private View getViewAndInitHolder(View convertView) {
		if (convertView == null) {
			convertView = inflateViewAndInitHolder();
		}
		else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	private View inflateViewAndInitHolder() {
		View convertView = mInflater.inflate(R.layout.covers_grid_item, null);
		mHolder = new ViewHolder();
		mHolder.mImageView = (NetworkImageView) convertView.findViewById(R.id.covers_grid_item_image);
		mHolder.mDownloadedIcon = (IconView) convertView.findViewById(R.id.covers_grid_item_image_loaded_corner);
		mHolder.mTitle = (TextView) convertView.findViewById(R.id.covers_grid_item_title);
		mHolder.mPublishedAt = (TextView) convertView.findViewById(R.id.covers_grid_item_published_at);
		mHolder.mNewBadge = (TextView) convertView.findViewById(R.id.covers_grid_item_new_badge);
		mHolder.mDeleteIcon = (IconView) convertView.findViewById(R.id.covers_grid_item_delete_icon);
		mHolder.mDownloadText = (TextView) convertView.findViewById(R.id.covers_grid_item_download_text);
		mHolder.mCancelDownloadIcon = (IconView) convertView.findViewById(R.id.covers_grid_item_cancel_download_icon);
		mHolder.mDownloadProgressBar = (ProgressBar) convertView.findViewById(R.id.covers_grid_item_download_bar);
		mHolder.mInfoIcon = (IconView) convertView.findViewById(R.id.covers_grid_item_info_icon);
		convertView.setTag(mHolder);
		return convertView;
	}

	private void setUpGridItemLayout(int position) {
		// The order is needed: setUpDownloadedIcon chooses the info icon's visibility, and
		// handleDownloadStatus later hides it while a download is active. showCoverTexts leaves
		// the info icon alone, so the earlier choice stands when no download is running.
		Cover cover = mCovers.get(position);
		handleSetUpImage(cover);
		trySetUpCoverTexts(cover);
		setUpBadge(cover);
		setUpDownloadedIcon(cover);
		checkEditMode(cover);
		handleDownloadStatus(cover);
		setInfoIconListener(cover);
	}

	private void handleSetUpImage(Cover cover) {
		if (shouldUpdateImage()) {
			trySetUpImage(cover);
		}
	}

	private void trySetUpImage(Cover cover) {
		try {
			setUpImage(cover);
		}
		catch (FileNameExtractionException e) {
			Log.e(LOG_TAG, ":: trySetUpImage ::", e);
		}
	}

	private void setUpImage(Cover cover) throws FileNameExtractionException {
		mHolder.mImageView.setDefaultImageResId(R.drawable.cover_default);
		// The default drawable is shown until Volley's NetworkImageView has loaded the URL through
		// the base class's mImageLoader.
		mHolder.mImageView.setImageUrl(cover.mImageUrl, mImageLoader);
	}

	private void trySetUpCoverTexts(Cover cover) {
		try {
			setUpCoverTexts(cover);
		}
		catch (InvalidObjectException e) {
			// The title is set before the date is formatted, so on failure the title stays and
			// only the publish date is cleared.
			Log.e(LOG_TAG, ":: trySetUpCoverTexts ::" + e.getMessage());
			mHolder.mPublishedAt.setText(null);
		}
	}

	private void setUpCoverTexts(Cover cover) throws InvalidObjectException {
		mHolder.mTitle.setText(cover.mTitle);
		UiUtils.setTextBold(mHolder.mTitle);
		mHolder.mPublishedAt.setText(Utils.formatDate(cover.mPublishedAt));
	}

	private void setUpBadge(Cover cover) {
		if (cover.mIsNew) {
			mHolder.mNewBadge.setVisibility(View.VISIBLE);
		}
		else {
			mHolder.mNewBadge.setVisibility(View.GONE);
		}
	}

	private void setUpDownloadedIcon(Cover cover) {
		// A downloaded cover whose edition is still actively downloading gets no downloaded
		// corner. In every other case the info icon appears only when the description is
		// non-empty. For example, a downloaded, idle cover shows the corner and hides the info
		// icon.
		if (cover.isDownloaded() && !isDownloading(cover.mEditionId)) {
			mHolder.mDownloadedIcon.setVisibility(View.VISIBLE);
			mHolder.mInfoIcon.setVisibility(View.GONE);
		}
		else {
			mHolder.mDownloadedIcon.setVisibility(View.GONE);
			mHolder.mInfoIcon.setVisibility(TextUtils.isEmpty(cover.mDescription) ? View.GONE : View.VISIBLE);
		}
	}

	private boolean isDownloading(long editionId) {
		DownloadManager downloadManager = DownloadManager.getInstance();
		// All three must hold: with no network, or with downloads disallowed, a queued edition
		// counts as not downloading, so its cell shows the normal texts instead of the progress
		// overlay.
		return NetworkHelper.isNetworkAvailable() && downloadManager.isDownloadAllowed()
		       && downloadManager.isDownloadInQueue(editionId);
	}

	private void checkEditMode(Cover cover) {
		if (isInDeleteMode()) {
			// In delete mode only downloaded covers get the delete icon; the others are dimmed.
			showItemAsDeletable(cover.isDownloaded());
		}
		else {
			clearEditMode();
		}
	}

	private void showItemAsDeletable(boolean isDeletable) {
		mHolder.mDeleteIcon.setVisibility(isDeletable ? View.VISIBLE : View.GONE);
		// Non-deletable covers drop to 0.3 alpha on image, title, date and info icon; deletable
		// ones are set back to full opacity so a recycled cell does not stay dimmed.
		mHolder.mImageView.setAlpha(isDeletable ? 1 : 0.3f);
		mHolder.mTitle.setAlpha(isDeletable ? 1 : 0.3f);
		mHolder.mPublishedAt.setAlpha(isDeletable ? 1 : 0.3f);
		mHolder.mInfoIcon.setAlpha(isDeletable ? 1 : 0.3f);
	}

	/**
	 * Resets every value showItemAsDeletable may have changed, because recycled cells keep those
	 * values.
	 */
	private void clearEditMode() {
		mHolder.mDeleteIcon.setVisibility(View.GONE);
		mHolder.mImageView.setAlpha(1.0f);
		mHolder.mTitle.setAlpha(1);
		mHolder.mPublishedAt.setAlpha(1);
		mHolder.mInfoIcon.setAlpha(1);
	}

	private void handleDownloadStatus(final Cover cover) {
		if (isDownloading(cover.mEditionId)) {
			hideCoverTexts();
			showDownloadViews();
			// The cancel listener is rebound with this cell's edition id each time a downloading
			// cell is bound, replacing any listener left from a recycled cell.
			setDownloadCancelIconListener(cover.mEditionId);
		}
		else {
			hideDownloadViews();
			showCoverTexts();
		}
	}

	private void hideCoverTexts() {
		// INVISIBLE rather than GONE keeps the title and date layout space reserved.
		mHolder.mTitle.setVisibility(View.INVISIBLE);
		mHolder.mPublishedAt.setVisibility(View.INVISIBLE);
		mHolder.mInfoIcon.setVisibility(View.GONE);
	}

	private void showDownloadViews() {
		mHolder.mDownloadText.setVisibility(View.VISIBLE);
		mHolder.mCancelDownloadIcon.setVisibility(View.VISIBLE);
		mHolder.mDownloadProgressBar.setVisibility(View.VISIBLE);
	}

	private void setDownloadCancelIconListener(final long editionId) {
		mHolder.mCancelDownloadIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancellation is requested from DownloadManager before DownloadCanceledEvent is
				// posted.
				DownloadManager.getInstance().cancelEditionDownload(editionId);
				EventBusProvider.getInstance().post(new DownloadCanceledEvent());
			}
		});
	}

	private void hideDownloadViews() {
		mHolder.mDownloadText.setVisibility(View.INVISIBLE);
		mHolder.mCancelDownloadIcon.setVisibility(View.INVISIBLE);
		mHolder.mDownloadProgressBar.setVisibility(View.INVISIBLE);
	}

	private void showCoverTexts() {
		mHolder.mTitle.setVisibility(View.VISIBLE);
		mHolder.mPublishedAt.setVisibility(View.VISIBLE);
	}

	private void setInfoIconListener(final Cover cover) {
		// Rebound on every getView, so a click refers to the cover this cell was last bound to.
		mHolder.mInfoIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleInfoIconClick(cover);
			}
		});
	}

	private void handleInfoIconClick(Cover cover) {
		// In delete mode a tap on the info icon only leaves delete mode; the description event is
		// posted only outside delete mode.
		if (isInDeleteMode()) {
			disableDeleteMode();
		}
		else {
			EventBusProvider.getInstance().post(new CoverInfoEvent(cover.mDescription));
		}
	}

	/**
	 * Caches a cell's child views and is stored as the cell's tag so lookups run once per inflated
	 * view.
	 */
	private class ViewHolder {
		private NetworkImageView mImageView;
		private IconView mDownloadedIcon;
		private TextView mTitle;
		private TextView mPublishedAt;
		private TextView mNewBadge;
		private IconView mDeleteIcon;
		private TextView mDownloadText;
		private IconView mCancelDownloadIcon;
		private ProgressBar mDownloadProgressBar;
		private IconView mInfoIcon;
	}
}
