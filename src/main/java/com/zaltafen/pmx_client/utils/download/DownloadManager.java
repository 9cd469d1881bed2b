/*
 * A process-wide singleton that binds to DownloadService and turns the service's message codes
 * into typed events on the event bus. Its constructor builds a Handler, then binds the service. On
 * connection, the handler is passed to the service, and unfinished edition downloads are resumed
 * when conditions allow. Public methods forward to the bound service; while it is unbound they do
 * nothing, return false, or return an empty list. instantiate() must run before getInstance().
 */
package com.zaltafen.pmx_client.utils.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

	/**
	 * Set only by instantiate(). Calling it again replaces the instance and binds the service once
	 * more.
	 */
	private static DownloadManager mInstance;

	/**
	 * Null until onServiceConnected runs and again after a disconnect, which is why callers check
	 * it first.
	 */
	private DownloadService mDownloadService;
	private ServiceConnection mServiceConnection;

	private Handler mHandler;

	public static void instantiate() {
		mInstance = new DownloadManager();
	}

	public static DownloadManager getInstance() {
		if (mInstance == null) {
			throw new IllegalStateException(
					"You need to instantiate the DownloadManager first - call DownloadManager.instantiate()");
		}
		return mInstance;
	}

	public DownloadManager() {
		initHandler();
		setUpServiceConnection();
	}

	private void initHandler() {
		// A Handler built with no arguments attaches to the Looper of the constructing thread.
		// instantiate() therefore needs a thread that has a Looper, and events are posted on that
		// thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// message codes sent by the DownloadService
				switch (msg.what) {
				case DownloadService.EDITION_DID_NOT_CHANGE: {
					// Each code has its own type for msg.obj, which the service must send to
					// match. Edition codes send an Edition, page and widget codes a
					// DownloadCallable, EDITION_DOWNLOAD_FINISHED a Long and
					// EDITION_REQUEST_FAILED a String.
					EventBusProvider.getInstance().post(new EditionDidNotChangeEvent((Edition) msg.obj));
					break;
				}
				case DownloadService.EDITION_PARSED: {
					EventBusProvider.getInstance().post(new EditionParsedEvent((Edition) msg.obj));
					break;
				}

				case DownloadService.EDITION_PERSISTING_FAILED: {
					EventBusProvider.getInstance().post(new EditionPersistingFailedEvent());
					break;
				}
				case DownloadService.PAGE_THUMBNAIL_CREATED: {
					EventBusProvider.getInstance().post(new PageThumbnailCreatedEvent((DownloadCallable) msg.obj));
					break;
				}
				case DownloadService.PAGE_DOWNLOAD_FINISHED: {
					EventBusProvider.getInstance().post(new PageDownloadedEvent((DownloadCallable) msg.obj));
					break;
				}
				case DownloadService.WIDGET_DOWNLOAD_FINISHED: {
					EventBusProvider.getInstance().post(new WidgetDownloadedEvent((DownloadCallable) msg.obj));
					break;
				}
				case DownloadService.PAGE_DOWNLOAD_FAILED: {
					EventBusProvider.getInstance().post(new PageDownloadFailedEvent((DownloadCallable) msg.obj));
					break;
				}
				case DownloadService.WIDGET_DOWNLOAD_FAILED: {
					EventBusProvider.getInstance().post(new WidgetDownloadFailedEvent((DownloadCallable) msg.obj));
					break;
				}
				case DownloadService.EDITION_DOWNLOAD_FINISHED: {
					EventBusProvider.getInstance().post(new EditionDownloadFinishedEvent((Long) msg.obj));
					break;
				}
				case DownloadService.EDITION_REQUEST_FAILED: {
					EventBusProvider.getInstance().post(new EditionRequestFailedEvent((String) msg.obj));
					break;
				}
				}
			}
		};
	}

	private void setUpServiceConnection() {
		mServiceConnection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mDownloadService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder boundService) {
				DownloadService.DownloadServiceBinder serviceBinder = (DownloadService.DownloadServiceBinder) boundService;
				mDownloadService = serviceBinder.getService();
				// The handler must be set before downloads resume so their progress messages reach
				// it.
				mDownloadService.setHandler(mHandler);
				handleExecuteEditionDownloadsAsync();
			}
		};
		bindDownloadService();
	}

	private void bindDownloadService() {
		Context context = PMXApplication.getInstance().getApplicationContext();
		Intent serviceIntent = new Intent(context, DownloadService.class);
		// BIND_AUTO_CREATE starts the service if needed. The connection arrives asynchronously, so
		// mDownloadService stays null for a while after construction.
		context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void handleExecuteEditionDownloadsAsync() {
		if (shouldExecuteRemainingDownloads()) {
			executeRemainingEditionDownloadsAsync();
		}
	}

	/**
	 * Resumes only if there is a network, no edition download is running in the service, and the
	 * Wi-Fi rule allows it.
	 */
	private boolean shouldExecuteRemainingDownloads() {
		return NetworkHelper.isNetworkAvailable() && !mDownloadService.areEditionDownloadsInProgress()
				&& isDownloadAllowed();
	}

	/**
	 * Example: on mobile data with the Wi-Fi-only setting on, this gives false || false = false.
	 * With that setting off it is always true.
	 */
	public boolean isDownloadAllowed() {
		return NetworkHelper.isConnectedToWifi() || !PreferencesHelper.isDownloadOnlyViaWifi();
	}

	private void executeRemainingEditionDownloadsAsync() {
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				mDownloadService.setPersistingEnabled(false);
				mDownloadService.initRemainingEditionDownloads();
				mDownloadService.handleDownloadOfFirstInitializedEdition();
				return null;
			}
		});
	}

	/**
	 * Without a network, the edition is only marked active in the service and no download starts.
	 */
	public void startEditionDownloadAsyncIfNetwork(Cover cover) {
		if (NetworkHelper.isNetworkAvailable()) {
			startEditionDownloadAsync(cover);
		} else {
			setActiveEditionId(cover);
		}
	}

	private void setActiveEditionId(Cover cover) {
		if (mDownloadService != null) {
			mDownloadService.setActiveEditionId(cover.mEditionId);
		}
	}

	private void startEditionDownloadAsync(Cover cover) {
		if (mDownloadService != null) {
			mDownloadService.startEditionDownloadAsync(cover);
		}
	}

	public boolean isDownloadRunning(long editionId) {
		return mDownloadService != null && mDownloadService.isDownloadRunning(editionId);
	}

	public boolean isDownloadInQueue(long editionId) {
		return mDownloadService != null && mDownloadService.isDownloadInQueue(editionId);
	}

	public void setPageToHighPriority(long pageId) {
		if (mDownloadService != null) {
			mDownloadService.setPageCallableToHighPriority(pageId);
		}
	}

	public void downloadSeperatePageAsync(final Page page) {
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				downloadSeperatePage(page);
				return null;
			}
		});
	}

	private void downloadSeperatePage(Page page) {
		if (mDownloadService != null) {
			mDownloadService.downloadSeparatePage(page);
		}
	}

	/**
	 * onPostExecute runs on the UI thread after the background step. The listener is called even
	 * when the service was unbound and nothing was downloaded.
	 */
	public void downloadSeparateWidgetAsync(final Widget widget, final DownloadListener listener) {
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				downloadSeparateWidget(widget);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (listener != null) {
					listener.onWidgetDownloaded(widget);
				}
			}
		});
	}

	private void downloadSeparateWidget(Widget widget) {
		if (mDownloadService != null) {
			mDownloadService.downloadSeparateWidget(widget);
		}
	}

	public void cancelEditionDownload(long editionId) {
		if (mDownloadService != null) {
			mDownloadService.cancelEditionDownload(editionId);
		}
	}

	public void cancelEditionUpdaterIfRunning() {
		if (mDownloadService != null) {
			mDownloadService.cancelEditionUpdaterIfRunning();
		}
	}

	public void handleInternetReconnection() {
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
			// The null check runs on the background thread, right before the call.
			@Override
			protected Void doInBackground(Void... params) {
				if (mDownloadService != null) {
					mDownloadService.handleInternetReconnection();
				}
				return null;
			}
		});
	}

	public void setPersistingEnabled(boolean isPersistingEnabled) {
		if (mDownloadService != null) {
			mDownloadService.setPersistingEnabled(isPersistingEnabled);
		}
	}

	public List<Long> getDownloadingEditionIds() {
		// Returns a new empty list while unbound, so callers never get null.
		return mDownloadService != null ? mDownloadService.getDownloadingEditionIds() : new ArrayList<Long>();
	}

	public boolean isEditionUpdaterRunning() {
		return mDownloadService != null && mDownloadService.isEditionUpdaterRunning();
	}

}
