/*
 * Shows one reader page, or in landscape a spread of two page images, in a zoomable image view
 * with a hotzone overlay and widget icons laid over it. The arguments supply the image paths and
 * page ids. onViewCreated wires the image view, the download, progress and no-network views, and
 * starts building the widget icons off the main thread. onActivityCreated then asks the hosting
 * ReaderActivity to load the bitmap once the files exist. Each zoom or pan reaches
 * onMatrixChanged, which moves the icons to follow the page. Video widgets play in a view placed
 * over their hotzone, audio widgets open a player activity, and both are downloaded first when
 * their file is missing.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.listener.OnImageChangeListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.CreateWidgetIconTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;

import java.util.ArrayList;

public class PageFragment extends BaseFragment implements OnImageChangeListener {

	private static final String LOG_TAG = PageFragment.class.getSimpleName();

	// Bundle keys
	public static final String BUNDLE_KEY_PRIME_PATH = "prime_path";
	public static final String BUNDLE_KEY_SECOND_PATH = "second_path";
	public static final String BUNDLE_KEY_PRIME_PAGE_ID = "prime_page_id";
	public static final String BUNDLE_KEY_SECOND_PAGE_ID = "second_page_id";
	/**
	 * Filled from the arguments in onCreate; with no arguments the paths stay empty and the ids
	 * stay 0.
	 */
	public String mPrimeImagePath = "";
	public String mSecondImagePath = "";
	public long mPrimePageId = 0;
	public long mSecondPageId = 0;

	private Button mDownloadButton;
	private TextView mNoNetworkText;
	private TextView mDownloadHint;

	private RelativeLayout mProgressContainer;
	private RelativeLayout mWidgetContainer;
	private HotzoneContainerView mHotzoneContainerView;

	public ImageZoomView mImageView;
	private OnInteractionChangedListener mOnInteractionChangedListener;

	/**
	 * Shared by icon layout, matrix updates and the media handlers; it stays empty until the
	 * background icon task delivers, so icon lookups before then throw WidgetNotFoundException.
	 */
	private ArrayList<WidgetIcon> mWidgetIcons = new ArrayList<WidgetIcon>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Bundle.getString gives null for a missing key; isPageOnDisk counts a null path as
			// already present.
			mPrimeImagePath = bundle.getString(BUNDLE_KEY_PRIME_PATH);
			mSecondImagePath = bundle.getString(BUNDLE_KEY_SECOND_PATH);
			mPrimePageId = bundle.getLong(BUNDLE_KEY_PRIME_PAGE_ID);
			mSecondPageId = bundle.getLong(BUNDLE_KEY_SECOND_PAGE_ID);
		}
	}

	/**
	 * Must be called before onViewCreated, because initPageImageView hands the current field value
	 * to the image view only once.
	 */
	public void setOnInteractionChangedListener(
			OnInteractionChangedListener onInteractionChangedListener) {
		mOnInteractionChangedListener = onInteractionChangedListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reader_page_item, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		// initPageImageView runs first because it assigns mImageView, which
		// initHotzoneContainerView and later matrix updates rely on.
		initPageImageView(view);
		initDownloadViews(view);
		initWidgetIcons(view);
		super.onViewCreated(view, savedInstanceState);
	}

	private void initPageImageView(View view) {
		int readerBackgroundColor = PreferencesHelper.getReaderBackgroundColor();
		mImageView = (ImageZoomView) view.findViewById(R.id.pager_image);
		mImageView.setBackgroundColor(readerBackgroundColor);
		mImageView.setOnInteractionChangeListener(mOnInteractionChangedListener);
		mImageView.setOnImageChangeListener(this);
		initHotzoneContainerView(view);
	}

	private void initDownloadViews(View view) {
		mDownloadButton = (Button) view.findViewById(R.id.reader_download_page_button);
		mProgressContainer = (RelativeLayout) view.findViewById(R.id.reader_page_progress_container);
		initDownloadHintTexts(view);
		// Both run in this order: the first sets progress and no-network views from disk and
		// network state, then the second may override them with the Wi-Fi-only download button.
		handleEmptyPageViewsVisibility();
		handleDownloadPageButtonVisibility();
	}

	private void initDownloadHintTexts(View view) {
		int readerBackgroundColor = PreferencesHelper.getReaderBackgroundColor();
		// A black reader background gets white hint text; any other background colour gets black
		// text.
		int textHintsColor = readerBackgroundColor == Color.BLACK ? Color.WHITE : Color.BLACK;
		mDownloadHint = (TextView) view.findViewById(R.id.reader_download_page_hint);
		mNoNetworkText = (TextView) view.findViewById(R.id.reader_page_no_network_text);
		mDownloadHint.setTextColor(textHintsColor);
		mNoNetworkText.setTextColor(textHintsColor);
	}

	/**
	 * Files present hides every placeholder; otherwise the network state decides between spinner
	 * and no-network text.
	 */
	public void handleEmptyPageViewsVisibility() {
		if (isPageOnDisk()) {
			hideProgressContainer();
			hideNoNetworkText();
		} else
			handleShowProgressContainer();
	}

	private void hideProgressContainer() {
		mProgressContainer.setVisibility(View.GONE);
	}

	/**
	 * The download button is hidden in both branches; with a connection the spinner shows, without
	 * one only the no-network text shows.
	 */
	public void handleShowProgressContainer() {
		hideDownloadButton();
		if (NetworkHelper.isNetworkAvailable()) {
			showProgressContainer();
			hideNoNetworkText();
		} else {
			showNoNetworkText();
			hideProgressContainer();
		}
	}

	private void showProgressContainer() {
		mProgressContainer.setVisibility(View.VISIBLE);
	}

	public void hideNoNetworkText() {
		mNoNetworkText.setVisibility(View.GONE);
	}

	private void showNoNetworkText() {
		mNoNetworkText.setVisibility(View.VISIBLE);
	}

	public void handleDownloadPageButtonVisibility() {
		// The manual download button appears only when the Wi-Fi-only preference is on, the device
		// is not on Wi-Fi, the page is missing and some other network is up. Example: Wi-Fi-only
		// on, mobile data on, page not saved gives a visible button and a hidden spinner; any
		// other combination falls back to handleEmptyPageViewsVisibility.
		if (isDownloadOnlyViaWifiActive() && !NetworkHelper.isConnectedToWifi() && !isPageOnDisk() && NetworkHelper.isNetworkAvailable()) {
			showDownloadButton();
			hideProgressContainer();
		} else {
			hideDownloadButton();
			handleEmptyPageViewsVisibility();
		}
	}

	private void showDownloadButton() {
		mDownloadButton.setVisibility(View.VISIBLE);
		mDownloadHint.setVisibility(View.VISIBLE);
	}

	private void hideDownloadButton() {
		mDownloadButton.setVisibility(View.GONE);
		mDownloadHint.setVisibility(View.GONE);
	}

	private boolean isDownloadOnlyViaWifiActive() {
		return PreferencesHelper.isDownloadOnlyViaWifi();
	}

	/**
	 * Returns false while detached, since getResources needs a host. Portrait checks only the
	 * prime image; landscape needs both images, and a null path counts as present.
	 */
	private boolean isPageOnDisk() {
		if (isAdded()) {
			boolean isDevicePortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			boolean isPrimePageOnDisk = mPrimeImagePath != null ? FileHelper.isFile(mPrimeImagePath) : true;
			boolean isSecondPageOnDisk = mSecondImagePath != null ? FileHelper.isFile(mSecondImagePath) : true;
			return isDevicePortrait ? isPrimePageOnDisk : isPrimePageOnDisk && isSecondPageOnDisk;
		}
		return false;
	}

	private void initHotzoneContainerView(View pageItemLayout) {
		mHotzoneContainerView = (HotzoneContainerView) pageItemLayout.findViewById(R.id.overlay);
		// Hotzones for both page ids load asynchronously; createVideoView later reads them back by
		// widget id.
		mHotzoneContainerView.initHotzonesAsync(mPrimePageId, mSecondPageId);
		mImageView.setHotzoneContainer(mHotzoneContainerView);
	}

	/**
	 * Icons are built off the main thread; the callback keeps the view from this call and adds the
	 * icons only while that view is still the fragment's own.
	 */
	private void initWidgetIcons(final View view) {
		final CreateWidgetIconTask createWidgetIconTask = new CreateWidgetIconTask(mContext, new CreateWidgetIconTask.Callback() {
			@Override
			public void onWidgetIconsCreated(ArrayList<WidgetIcon> widgetIcons) {
				if (view == getView()) {
					addWidgetIconsToLayout(widgetIcons, view);
				}
			}
		});
		// Both page ids go to the task as its parameters.
		Utils.executeBackgroundTask(createWidgetIconTask, mPrimePageId, mSecondPageId);
	}

	private void addWidgetIconsToLayout(ArrayList<WidgetIcon> widgetIcons, final View view) {
		// Replaces the list rather than appending. Each sonar view is added before its icon, so
		// the icon is drawn above it.
		mWidgetIcons = widgetIcons;
		mWidgetContainer = (RelativeLayout) view.findViewById(R.id.reader_page_item);
		for (WidgetIcon widgetIcon : widgetIcons) {
			mWidgetContainer.addView(widgetIcon.getSonar());
			mWidgetContainer.addView(widgetIcon);
		}
	}

	/**
	 * A missing file starts a download with a spinning progress icon, and the listener then plays
	 * the video; a file already on disk toggles playback directly.
	 */
	public void handleVideoView(Widget widget) throws WidgetNotFoundException {
		if (!widget.hasResourceOnDisk()) {
			DownloadListener videoDownloadListener = createVideoDownloadListener();
			downloadWidgetAsync(widget, videoDownloadListener);
		} else {
			toggleVideoView(widget);
		}
	}

	private DownloadListener createVideoDownloadListener() {
		return new DownloadListener() {
			@Override
			public void onWidgetDownloaded(final Widget widget) {
				tryHandleVideoWidgetDownloaded(widget);
			}
		};
	}

	private void tryHandleVideoWidgetDownloaded(Widget widget) {
		try {
			handleVideoWidgetDownloaded(widget);
		} catch (WidgetNotFoundException exception) {
			Log.e(LOG_TAG, ":: tryHandleVideoWidgetDownloaded ::", exception);
		}
	}

	private void handleVideoWidgetDownloaded(Widget widget) throws WidgetNotFoundException {
		// Throws when the icon list has not been filled yet; tryHandleVideoWidgetDownloaded logs
		// that case.
		WidgetIcon widgetIcon = getWidgetIcon(widget.mId);
		widgetIcon.stopRotateAnimation();
		// Plays only if this page is the one the user sees; otherwise the icon shows play so the
		// user can start it later.
		if (getUserVisibleHint()) {
			widgetIcon.setIcon(tryShowVideoView(widget) ? R.string.icon_pause : R.string.icon_play);
		} else {
			widgetIcon.setIcon(R.string.icon_play);
		}
	}

	/**
	 * Linear search by widget id that returns the first match and throws when none matches.
	 */
	private WidgetIcon getWidgetIcon(long widgetId) throws WidgetNotFoundException {
		for (WidgetIcon widgetIcon : mWidgetIcons) {
			if (widgetIcon.getWidgetControl().getWidgetId() == widgetId) {
				return widgetIcon;
			}
		}
		throw new WidgetNotFoundException(widgetId);
	}

	private void downloadWidgetAsync(Widget widget, DownloadListener downloadListener) throws WidgetNotFoundException {
		WidgetIcon widgetIcon = getWidgetIcon(widget.mId);
		widgetIcon.setIcon(R.string.icon_progress_circle);
		widgetIcon.startRotateAnimation();
		DownloadManager.getInstance().downloadSeparateWidgetAsync(widget, downloadListener);
	}

	private void toggleVideoView(final Widget videoWidget) {
		// Any visible video stops everything, even one from another widget. Example: A playing,
		// tap on B removes A, turns A's pause icon to play and sets B's icon to play, and no B
		// video starts.
		if (isVideoViewVisibe()) {
			removeAllVideoViewsAndSetIcons();
			trySetWidgetIcon(videoWidget.mId, R.string.icon_play);
		} else if (tryShowVideoView(videoWidget)) {
			trySetWidgetIcon(videoWidget.mId, R.string.icon_pause);
		}
	}

	private boolean isVideoViewVisibe() {
		// The null check inside the loop condition makes this return false before the widget
		// container has been set. A video hidden after it finished does not count.
		for (int i = 0; mWidgetContainer != null && i < mWidgetContainer.getChildCount(); i++) {
			View view = mWidgetContainer.getChildAt(i);
			if (view instanceof AspectRatioVideoView && view.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	private void removeAllVideoViewsAndSetIcons() {
		removeAllVideoViews();
		setVideoIconsToPlay();
	}

	public void removeAllVideoViewsIfNeeded() {
		if (isVideoViewVisibe()) {
			removeAllVideoViewsAndSetIcons();
		}
	}

	private void removeAllVideoViews() {
		for (int i = 0; mWidgetContainer != null && i < mWidgetContainer.getChildCount(); i++) {
			View view = mWidgetContainer.getChildAt(i);
			if (view instanceof AspectRatioVideoView) {
				mWidgetContainer.removeViewAt(i);
				// the next child has shifted into this index
				i--;
			}
		}
	}

	private void setVideoIconsToPlay() {
		for (WidgetIcon widgetIcon : mWidgetIcons) {
			// Finds playing icons by comparing their displayed text with the pause glyph string.
			if (widgetIcon.getText().equals(getString(R.string.icon_pause))) {
				widgetIcon.setIcon(R.string.icon_play);
			}
		}
	}

	private void trySetWidgetIcon(long widgetId, int resourceId) {
		try {
			getWidgetIcon(widgetId).setIcon(resourceId);
		} catch (WidgetNotFoundException exception) {
			Log.e(LOG_TAG, ":: trySetWidgetIcon ::", exception);
		}
	}

	/**
	 * Any failure while building, adding or starting the view returns false, so callers keep or
	 * set the play icon instead of pause.
	 */
	private boolean tryShowVideoView(Widget videoWidget) {
		try {
			showVideoView(videoWidget);
			return true;
		} catch (Exception exception) {
			Log.e(LOG_TAG, " :: tryShowVideoView :: ", exception);
			return false;
		}
	}

	private void showVideoView(Widget videoWidget) throws WidgetNotFoundException, HotzoneViewNotFoundException, EditionNotFoundException,
			PageNotFoundException {
		AspectRatioVideoView videoView = createVideoView(videoWidget);
		// Video views go into the same container as the icons, which is where isVideoViewVisibe
		// and removeAllVideoViews look for them.
		mWidgetContainer.addView(videoView);
		videoView.start();
	}

	private AspectRatioVideoView createVideoView(final Widget videoWidget) throws WidgetNotFoundException, HotzoneViewNotFoundException,
			EditionNotFoundException, PageNotFoundException {
		// Throws HotzoneViewNotFoundException when the asynchronous hotzone load has not produced
		// this widget's hotzone.
		HotzoneView hotzoneView = mHotzoneContainerView.getHotzoneView(videoWidget.mId);
		final AspectRatioVideoView videoView = new AspectRatioVideoView(mContext);
		videoView.setMediaController(new MediaController(mContext));
		videoView.setLayoutParams(getVideoLayoutParams(hotzoneView));
		videoView.setVideoPath(videoWidget.getLocalFilePath());
		setVideoOnCompletionListener(videoView, videoWidget);
		return videoView;
	}

	private void setVideoOnCompletionListener(final AspectRatioVideoView videoView, final Widget videoWidget) {
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A finished video is only hidden, not removed; isVideoViewVisibe skips it, so the
				// next tap on its icon plays the video again.
				videoView.setVisibility(View.GONE);
				trySetWidgetIcon(videoWidget.mId, R.string.icon_play);
			}
		});
	}

	/**
	 * Sizes the video to the hotzone's current width and height and offsets it by the hotzone's
	 * left and top through margins from the container's top-left corner.
	 */
	private RelativeLayout.LayoutParams getVideoLayoutParams(HotzoneView hotzoneView) {
		RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(hotzoneView.getWidth(), hotzoneView.getHeight());
		videoLayoutParams.leftMargin = hotzoneView.getLeft();
		videoLayoutParams.topMargin = hotzoneView.getTop();
		return videoLayoutParams;
	}

	/**
	 * Same download-then-act pattern as video, but the action is launching the media player
	 * activity.
	 */
	public void handleAudioView(Widget widget) throws WidgetNotFoundException {
		if (!widget.hasResourceOnDisk()) {
			DownloadListener downloadListener = createAudioDownloadListener();
			downloadWidgetAsync(widget, downloadListener);
		} else {
			tryOpenMediaWidgetIfAllowed(widget);
		}
	}

	private DownloadListener createAudioDownloadListener() {
		return new DownloadListener() {
			@Override
			public void onWidgetDownloaded(final Widget widget) {
				tryHandleAudioWidgetDownloaded(widget);
			}
		};
	}

	private void tryHandleAudioWidgetDownloaded(Widget widget) {
		try {
			handleAudioWidgetDownloaded(widget);
		} catch (WidgetNotFoundException exception) {
			Log.e(LOG_TAG, ":: tryHandleAudioWidgetDownloaded ::", exception);
		}
	}

	private void handleAudioWidgetDownloaded(Widget widget) throws WidgetNotFoundException {
		WidgetIcon widgetIcon = getWidgetIcon(widget.mId);
		// Replaces the progress glyph with the audio glyph and stops the spinner before the player
		// opens.
		widgetIcon.setIcon(R.string.icon_audio);
		widgetIcon.stopRotateAnimation();
		tryOpenMediaWidgetIfAllowed(widget);
	}

	private void tryOpenMediaWidgetIfAllowed(Widget widget) {
		try {
			openMediaWidgetIfAllowed(widget);
		} catch (Exception exception) {
			Log.e(LOG_TAG, ":: tryOpenMediaWidgetIfAllowed ::", exception);
		}
	}

	private void openMediaWidgetIfAllowed(Widget widget) throws EditionNotFoundException, PageNotFoundException {
		// Skipped for a page that is not visible, so a download finishing in the background does
		// not open the player.
		if (getUserVisibleHint()) {
			ActivityLauncher.launchMediaPlayer(mContext, widget);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Load the page bitmap when hosted by the reader.
		if (getActivity() instanceof ReaderActivity) {
			handleLoadBitmap();
		}

		super.onActivityCreated(savedInstanceState);
	}

	private void handleLoadBitmap() {
		// isAdded guards the cast of getActivity, which is null once the fragment is detached.
		if (arePagesExisting() && isAdded()) {
			ReaderActivity readerActivity = (ReaderActivity) getActivity();
			readerActivity.loadBitmap(this);
		}
	}

	/**
	 * Portrait checks only the prime image. Landscape needs the prime image (a null prime path
	 * counts as present) and then the second. Example: landscape with prime saved and second
	 * missing returns false.
	 */
	private boolean arePagesExisting() {
		boolean arePagesExisting = true;
		if (Utils.isDeviceInPortrait()) {
			arePagesExisting = FileHelper.isExisting(mPrimeImagePath);
		} else {
			boolean primePageExisting = mPrimeImagePath != null ? FileHelper.isExisting(mPrimeImagePath) : true;
			arePagesExisting = primePageExisting ? FileHelper.isExisting(mSecondImagePath) : false;
		}

		return arePagesExisting;
	}

	public void animateSearchResult(long widgetId) {
		// The branding flag switches search highlighting off entirely.
		boolean searchHighlightingEnabled = Branding.getBoolean("reader_search_highlighting_enabled");
		if (searchHighlightingEnabled) {
			mHotzoneContainerView.clearAnimation();
			mHotzoneContainerView.animateHotzoneOfWidget(widgetId);
		}
	}

	public void animateHotzones() {
		mHotzoneContainerView.clearAnimation();
		mHotzoneContainerView.animateAllHotzones();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The null checks skip this until initDownloadViews has run. When the placeholders still
		// show but the files have arrived, the button is hidden and the bitmap loaded; otherwise
		// visibility is recomputed.
		if (isVisibleToUser) {
			if (mProgressContainer != null && mDownloadButton != null) {
				boolean isProgressContainerVisible = isViewVisible(mDownloadButton) || isViewVisible(mProgressContainer);
				if (isProgressContainerVisible && isPageOnDisk()) {
					hideDownloadButton();
					handleLoadBitmap();
				} else {
					handleDownloadPageButtonVisibility();
				}
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	private boolean isViewVisible(View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	public void clearFragment() {
		if (mImageView != null) {
			// Releases the drawable so the bitmap is no longer held by the view.
			mImageView.setImageDrawable(null);
			mImageView = null;
		}
	}

	@Override
	public void onMatrixChanged(Matrix matrix) {
		// Maps each widget's centre from original image coordinates to screen, then centres the
		// icon on it. Example: transX 10, controlX 100, controlWidth 40, first page, scaleX 2,
		// originalImageScale 0.5 gives 10 + 120 × 1 = 130, and an icon 40 wide gets leftMargin
		// 110. Icons on the second page are shifted by the first page's original width.
		for (WidgetIcon widgetIcon : mWidgetIcons) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widgetIcon.getLayoutParams());
			float[] matrixValues = new float[9];
			matrix.getValues(matrixValues);
			float originalImageScale = mImageView.getOriginalImageScale();
			int originalImageWidth = widgetIcon.mIsSecondPage ? mImageView.getOriginalWidth() : 0;
			layoutParams.leftMargin = (int) ((matrixValues[Matrix.MTRANS_X])
					+ (widgetIcon.getControlX() + originalImageWidth + widgetIcon.getControlWidth() / 2f) * (matrixValues[Matrix.MSCALE_X] * originalImageScale) - widgetIcon
					.getWidth() / 2f);
			layoutParams.topMargin = (int) ((matrixValues[Matrix.MTRANS_Y])
					+ (widgetIcon.getControlY() + widgetIcon.getControlHeight() / 2f) * (matrixValues[Matrix.MSCALE_Y] * originalImageScale) - widgetIcon
					.getHeight() / 2f);
			layoutParams.rightMargin = -widgetIcon.getWidth();
			layoutParams.bottomMargin = -widgetIcon.getHeight();
			widgetIcon.setLayoutParams(layoutParams);
			// INVISIBLE keeps the icons laid out but hidden until the high-quality image is
			// loaded.
			int visibility = isHighQualityLoaded() ? View.VISIBLE : View.INVISIBLE;
			widgetIcon.setVisibility(visibility);
			widgetIcon.setSonarVisibility(visibility);
			widgetIcon.setScale(matrixValues[Matrix.MSCALE_X]);

		}
	}

	public void animateWidgetsControls() {
		for (WidgetIcon widgetIcon : mWidgetIcons) {
			widgetIcon.animateWidgetControl();
		}
	}

	/**
	 * Reads the image view's quality flag, which onMatrixChanged uses to show or hide the icons.
	 */
	public boolean isHighQualityLoaded() {
		return mImageView.mIsHighQuality;
	}

}
