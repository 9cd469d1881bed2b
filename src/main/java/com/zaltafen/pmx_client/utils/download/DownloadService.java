/*
 * Runs edition downloads for bound clients and reports each step as a Message on the Handler a
 * client sets. startEditionDownloadAsync asks the server for an edition's download URL. A 304
 * answer reuses the stored Edition, and any other answer goes through EditionUpdater. Both paths
 * then build a per-edition DownloadQueue of page and widget callables for files not yet on disk
 * and drain it on worker threads. mDownloadMap and mActiveEditionId are shared by those threads
 * and by the public methods, which cancel, reprioritise, resume after reconnection or rebuild
 * queues from the edition folders on disk.
 */
package com.zaltafen.pmx_client.utils.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageThumbnailDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.listener.OnBitmapSavedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.DownloadableFile;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.updaters.EditionUpdater;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import org.apache.http.HttpStatus;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service {
	
    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    /**
     * Message.what codes sent to mHandler. EDITION_DID_NOT_CHANGE and EDITION_PARSED carry the
     * Edition as obj. The page, widget and thumbnail codes carry the DownloadCallable.
     * EDITION_DOWNLOAD_FINISHED carries the edition id boxed as a Long, EDITION_REQUEST_FAILED
     * carries the error text, and EDITION_PERSISTING_FAILED carries nothing.
     */
    public static final int EDITION_DID_NOT_CHANGE = 1000;
	public static final int EDITION_PARSED = 1001;
	public static final int EDITION_PERSISTING_FAILED = 1002;
	public static final int PAGE_THUMBNAIL_CREATED = 1003;
    public static final int PAGE_DOWNLOAD_FINISHED = 1004;
    public static final int WIDGET_DOWNLOAD_FINISHED = 1005;
    public static final int PAGE_DOWNLOAD_FAILED = 1006;
    public static final int WIDGET_DOWNLOAD_FAILED = 1007;
    public static final int EDITION_DOWNLOAD_FINISHED = 1008;
    public static final int EDITION_REQUEST_FAILED = 1009;
    
    /**
     * Width passed to ImageUtils.getSizedImageUrlByWidth when building the URL of the server-sized
     * page thumbnail.
     */
    private static final int PAGE_THUMBNAIL_WIDTH = 100;
    
    /**
     * Every invoke method posts through it from the worker threads this service starts, so the
     * client receives the messages on whatever Looper this Handler belongs to; setHandler has to
     * run before a download starts.
     */
    private Handler mHandler;

    /**
     * Edition the queue methods treat as current. It starts at 0 and is written by
     * startEditionDownloadAsync, setActiveEditionId and each pass over a queue;
     * requestEditionUpdate uses it to drop a response that arrives after another edition was
     * started.
     */
    private long mActiveEditionId;
    /**
     * Kept so cancelEditionUpdaterIfRunning can clear the ETag of the last edition request.
     */
    private String mEditionRequestUrl;
    /**
     * One counter for all callables. It counts failures of whichever callable is at the head and
     * is reset only when a head is dropped, so a leftover count carries over to the next file.
     */
    private int mDownloadRetryCounter;

    private IBinder mBinder = new DownloadServiceBinder();
    /**
     * Maps an edition id to its pending callables. An entry lives from initDownloads until a pass
     * ends neither stopped nor offline, or until cancelEditionDownload; being a ConcurrentHashMap,
     * its entry loops keep going while worker threads add or remove entries.
     */
    private Map<Long, DownloadQueue> mDownloadMap = new ConcurrentHashMap<>();

    /**
     * A single updater shared by all editions; requestEditionUpdate starts no new update while it
     * is running.
     */
    private EditionUpdater mEditionUpdater = new EditionUpdater();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The system does not restart the service after killing it; all work is driven through the
    	// binder, not the start intent.
    	return START_NOT_STICKY;
    }	

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same binder, and so the same service instance.
		return mBinder;
	}

	//*** UPDATES ***
	public void setHandler(final Handler handler) {
        mHandler = handler;
    }

    /**
     * Rebuilds queues for editions already in the editions folder, one per subfolder named by an
     * edition id, but starts no download. A null listing leaves the map unchanged.
     */
    public void initRemainingEditionDownloads() {
        String contentFolder = FileHelper.getEditionsFolderPath();
        String[] editionDirectoryNames = FileHelper.getAllFiles(contentFolder);
        if (editionDirectoryNames != null) {
            initDownloadsFromDirectoryNames(editionDirectoryNames);
        }
    }

    private void initDownloadsFromDirectoryNames(String[] editionDirectoryNames) {
        for (String directoryName : editionDirectoryNames) {
            // The thumbnails subfolder sits beside the edition folders and is not an edition.
            if (!directoryName.equals("thumbnails")) {
                tryInitDownloadsFromDirectory(directoryName);
            }
        }
    }

    private void tryInitDownloadsFromDirectory(String directoryName) {
        // Starts at 0 only so the catch block compiles. EditionNotFoundException can only come
        // after Long.valueOf succeeded, so the restart always gets the parsed id.
        long editionId = 0;
        try {
            editionId = Long.valueOf(directoryName);
            initDownloadsFromDirectory(editionId);
        } catch (EditionNotFoundException ex) {
            // A folder whose edition is missing from the database is requested again through its
            // cover.
            Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory :: restart whole download for edition: " + directoryName);
            tryRestartEditionDownload(editionId);
        } catch (NumberFormatException ex) {
            // A folder name that is not a number is logged and skipped.
            Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory ::", ex);
        }
    }

    /**
     * Builds the queue from the stored edition; initDownloads leaves an already filled queue
     * untouched.
     */
    private void initDownloadsFromDirectory(long editionId) throws EditionNotFoundException {
        Edition edition = DatabaseHelper.getEdition(editionId);
        initDownloads(edition);
    }

    private void handleActiveFileDownloads() {
        handleFileDownloadsForEdition(mActiveEditionId);
    }

    /**
     * Any failure, including a missing cover, is only logged, so a failed restart never reaches
     * the caller.
     */
    private void tryRestartEditionDownload(long editionId) {
        try {
            restartEditionDownload(editionId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRestartEditionDownload ::" + e, e);
        }
    }

    /**
     * Removing the stored ETag keeps the retried request from taking the 304 path again, which
     * would look up the same missing edition.
     */
    private void restartEditionDownload(long editionId) throws CoverNotFoundException {
        Cover cover = DatabaseHelper.getCover(editionId);
        ETagCache.removeETag(cover.mEditionRequestUrl);
        startEditionDownloadAsync(cover);
    }

    /**
     * Switching to another edition stops the running queue of the previous one, then records the
     * new edition as active. The request is skipped when ServerHelper already has one running for
     * this URL, but the active id is still updated.
     */
    public void startEditionDownloadAsync(Cover cover) {
        stopActiveDownloadIfNeeded(cover.mEditionId);
        mActiveEditionId = cover.mEditionId;
        mEditionRequestUrl = cover.mEditionRequestUrl;
        // An edition not yet in the database must not get a 304 answer, since that path reads the
        // edition from the database.
        removeEtagIfNeeded(cover);
        if (!ServerHelper.isEditionUrlRequestRunning(cover.mEditionRequestUrl)) {
            ServerHelper.sendEditionRequestUrlRequest(cover.mEditionRequestUrl, createEditionRequestUrlRequestListener(cover.mEditionId));
        }
    }

    private void stopActiveDownloadIfNeeded(long newEditionId) {
        // Only a different edition is stopped; starting the same edition again leaves its running
        // queue alone.
        if (mActiveEditionId != newEditionId && isDownloadRunning(mActiveEditionId)) {
            getDownloadQueue(mActiveEditionId).stop();
        }
    }

    private void removeEtagIfNeeded(Cover cover) {
        if (!DatabaseHelper.isEditionInDatabase(cover.mEditionId)) {
            ETagCache.removeETag(cover.mEditionRequestUrl);
        }
    }

    private RequestListener<BufferedReader> createEditionRequestUrlRequestListener(
            final long editionId) {
        // Any status code other than 304 is treated as a body that holds the edition's download
        // URL.
        return new RequestListener<BufferedReader>() {
            @Override
            public void onResponse(BufferedReader responseReader, int code) {
                // 304 Not Modified
                if (code == HttpStatus.SC_NOT_MODIFIED) {
                    tryHandleEmptyResponseAsync(editionId);
                } else {
                    tryRequestEditionUpdateAsync(responseReader, editionId);
                }
            }

			@Override
			public void onResponseFailed(final Exception ex) {
	            Log.e(LOG_TAG, " :: onResponseFailed :: ");
	            // Only the exception message reaches the client, as obj of EDITION_REQUEST_FAILED.
	            invokeEditionRequestFailed(ex.getMessage());
			}
        };
    }

    /**
     * Runs on a new thread so the database read and the downloads that follow do not block the
     * thread that delivered the response.
     */
    private void tryHandleEmptyResponseAsync(final long editionId) {
        new Thread() {
            @Override
            public void run() {
                tryHandleEmptyResponse(editionId);
            }
        }.start();
    }

    /**
     * A 304 for an edition that is not in the database falls back to a full restart of its
     * request.
     */
    private void tryHandleEmptyResponse(long editionId) {
        try {
            handleEmptyResponse(editionId);
        } catch (EditionNotFoundException ex) {
            Log.e(LOG_TAG, ":: tryHandleEmptyResponse ::" + ex, ex);
            tryRestartEditionDownload(editionId);
        }
    }

    /**
     * The client hears that nothing changed before the downloads start, so it can show the stored
     * edition while missing files are fetched.
     */
    private void handleEmptyResponse(long editionId) throws EditionNotFoundException {
        Edition edition = DatabaseHelper.getEdition(editionId);
        invokeNothingDidChange(edition);
        initAndExecuteDownloadsIfNeeded(edition);
    }

    private void invokeNothingDidChange(Edition edition) {
        Message msg = mHandler.obtainMessage(EDITION_DID_NOT_CHANGE, edition);
        mHandler.sendMessage(msg);
    }

    /**
     * The reader is handed to a new thread and read there, together with starting the updater.
     */
    private void tryRequestEditionUpdateAsync(final BufferedReader responseReader,
            final long editionId) {
        new Thread() {
            @Override
            public void run() {
                tryRequestEditionUpdate(responseReader, editionId);
            }
        }.start();
    }

    /**
     * Any failure in parsing or starting the update is reported as EDITION_PERSISTING_FAILED, not
     * as a request failure.
     */
    private void tryRequestEditionUpdate(BufferedReader responseReader, long editionId) {
        try {
            requestEditionUpdate(responseReader, editionId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRequestEditionUpdate ::" + e, e);
            invokeEditionPersistingFailed();
        }
    }

    private void requestEditionUpdate(BufferedReader responseReader, long editionId)
            throws Exception {
        // Drops the response without any message when another edition became active in the
        // meantime or the shared updater is already busy.
        if (mActiveEditionId == editionId && !mEditionUpdater.isRunning()) {
            String downloadUrl = GsonHelper.parseEditionDownloadUrlFromReader(responseReader);
            mEditionUpdater.setEditionId(editionId);
            mEditionUpdater.setEditionsJsonUrl(downloadUrl);
            mEditionUpdater.setUpdateListener(createEditionUpdateListener(editionId));
            mEditionUpdater.requestUpdate();
        }
    }

    /**
     * Downloads start from onJsonParsed, which already holds the parsed edition, so
     * onDatabaseUpdated has nothing to add.
     */
    private UpdateListener<Edition> createEditionUpdateListener(final long editionId) {
        return new UpdateListener<Edition>() {
            @Override
            public void onJsonParsed(Edition edition) {
                invokeEditionParsed(edition);
                initAndExecuteDownloadsAsync(edition);
            }

            @Override
            public void onNothingDidChange() {
                // The updater's own no-change result is handled exactly like a 304.
                tryHandleEmptyResponseAsync(editionId);
            }

            @Override
            public void onDatabaseUpdated(Edition updatedEdition) {
            }

            @Override
            public void onDatabaseUpdateFailed() {
                invokeEditionPersistingFailed();
            }

			@Override
			public void onResponseFailed(String msg) {
	            invokeEditionRequestFailed(msg);
			}
        };
    }

    /**
     * The updater callback returns at once, while this thread drains the queue synchronously.
     */
    private void initAndExecuteDownloadsAsync(final Edition edition) {
        new Thread() {
            @Override
            public void run() {
                initAndExecuteDownloadsIfNeeded(edition);
            }
        }.start();
    }

    /**
     * Does nothing while the edition's queue is both non-empty and active. Otherwise it builds the
     * queue and drains it under the Wi-Fi rule. It then turns to the pending queues of other
     * editions, unless this one was stopped or the network is gone.
     */
    private void initAndExecuteDownloadsIfNeeded(Edition edition) {
        if (!isDownloadRunning(edition.mId)) {
            initDownloads(edition);
            handleFileDownloadsIfAllowed(edition.mId);
            handleExecuteRemainingQueues(edition.mId);
        }
    }

    /**
     * A missing entry yields a new empty placeholder queue, so an unknown edition counts as not
     * running.
     */
    public boolean isDownloadRunning(long editionId) {
        DownloadQueue downloadQueue = getDownloadQueue(editionId);
        return !downloadQueue.isEmpty() && downloadQueue.isActive();
    }

    private void invokeEditionParsed(Edition edition) {
        Message msg = mHandler.obtainMessage(EDITION_PARSED, edition);
        mHandler.sendMessage(msg);
    }

    private void invokeEditionPersistingFailed() {
        Message msg = mHandler.obtainMessage(EDITION_PERSISTING_FAILED);
        mHandler.sendMessage(msg);
    }
    
    private void invokeEditionRequestFailed(String errorMessage) {
        Message msg = mHandler.obtainMessage(EDITION_REQUEST_FAILED, errorMessage);
        mHandler.sendMessage(msg);
    }

    /**
     * A fresh queue is built only when Utils.isCollectionEmpty reports the mapped queue empty, so
     * pending callables keep their order. Pages are queued before widgets, so pages download
     * first.
     */
    private void initDownloads(Edition edition) {
        if (Utils.isCollectionEmpty(mDownloadMap.get(edition.mId))) {
            mDownloadMap.put(edition.mId, new DownloadQueue());
            initPageDownloads(edition);
            initWidgetDownloads(edition);
        }
    }

    private void initPageDownloads(Edition edition) {
        List<DownloadableFile> filesToDownload = getFilesToDownload(edition,
                PageDownloadCallable.class);
        addDownloadToQueue(filesToDownload, edition.mId);
    }

    /**
     * The callable class only picks the source list and the folder FileHelper checks: pages for
     * PageDownloadCallable, downloadable widgets otherwise. Working on a copy lets entries be
     * removed while the original is looped. Example: pages 1, 2 and 3 with file 2 on disk return
     * pages 1 and 3, in their original order.
     */
    private List<DownloadableFile> getFilesToDownload(Edition edition, Class<? extends
            DownloadCallable> downloadCallableClass) {
        List<DownloadableFile> allDownloadables = new ArrayList<DownloadableFile>(
                downloadCallableClass == PageDownloadCallable.class ? edition.getPages() :
                        getDownloadableWidgets(edition));
        List<DownloadableFile> filesToDownload = new ArrayList<DownloadableFile>
                (allDownloadables);
        List<Long> idsOfFilesOnDisk = FileHelper.getIdsOfFilesOnDiskOfEdition(edition.mId,
                downloadCallableClass);
        for (DownloadableFile fileToDownload : allDownloadables) {
            for (long idOnDisk : idsOfFilesOnDisk) {
                if (fileToDownload.getId() == idOnDisk) {
                    filesToDownload.remove(fileToDownload);
                }
            }
        }
        return filesToDownload;
    }

    /**
     * A widget database error raises a long toast and yields an empty list, so the page downloads
     * still go ahead.
     */
    private List<Widget> getDownloadableWidgets(Edition edition) {
        List<Widget> downloadableWidgets;
        try {
            downloadableWidgets = edition.getDownloadableWidgets();
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, ":: getDownloadableWidgets ::" + e, e);
            Toaster.toastLong(R.string.toast_error_database_widgets);
            downloadableWidgets = new ArrayList<Widget>();
        }
        return downloadableWidgets;
    }

    /**
     * Nothing is added while the edition's queue is active, so files are not queued a second time
     * during a running pass.
     */
    private void addDownloadToQueue(List<DownloadableFile> downloadables, long editionId) {
        if (downloadables.size() > 0 && !isDownloadQueueActive(editionId)) {
            for (DownloadableFile downloadable : downloadables) {
                addDownloadToQueue(createDownloadCallable(downloadable), editionId);
            }
        }
    }

    /**
     * Anything that is not a Page is cast to Widget, so only these two types may reach here.
     */
    private DownloadCallable createDownloadCallable(DownloadableFile downloadable) {
        return downloadable instanceof Page ? createPageDownloadCallable((Page) downloadable) :
                createWidgetDownloadCallable((Widget) downloadable);
    }

    /**
     * Protected factories, so a subclass can supply its own page or widget callables.
     */
    protected DownloadCallable createPageDownloadCallable(Page page) {
        return new PageDownloadCallable(page);
    }

    protected WidgetDownloadCallable createWidgetDownloadCallable(Widget widget) {
        return new WidgetDownloadCallable(widget);
    }

    private boolean isDownloadQueueActive(long editionId) {
        DownloadQueue queue = getDownloadQueue(editionId);
        return queue.isActive();
    }

    /**
     * Never returns null. Without an entry it returns a new queue that is not put in the map, so
     * callables added to it or flags set on it are not kept.
     */
    private DownloadQueue getDownloadQueue(long editionId) {
        DownloadQueue queue = mDownloadMap.get(editionId);
        return queue == null ? new DownloadQueue() : queue;
    }

    private void addDownloadToQueue(DownloadCallable downloadCallable, long editionId) {
        DownloadQueue queue = getDownloadQueue(editionId);
        queue.add(downloadCallable);
    }

    private void initWidgetDownloads(Edition edition) {
        List<DownloadableFile> filesToDownload = getFilesToDownload(edition,
                WidgetDownloadCallable.class);
        addDownloadToQueue(filesToDownload, edition.mId);
    }

    /**
     * Downloads run when the Wi-Fi-only preference is off or the device is on Wi-Fi; otherwise the
     * queue stays in the map for a later call.
     */
    private void handleFileDownloadsIfAllowed(long editionId) {
        if (!isDownloadOnlyViaWifiActive() || NetworkHelper.isConnectedToWifi()) {
            handleFileDownloadsForEdition(editionId);
        }
    }

    private boolean isDownloadOnlyViaWifiActive() {
        return PreferencesHelper.isDownloadOnlyViaWifi();
    }

    /**
     * Makes this edition active before draining. When the pass ends neither stopped nor offline,
     * the entry is removed and the edition's download is over. A stopped or offline pass keeps the
     * entry for handleInternetReconnection.
     */
    private void handleFileDownloadsForEdition(long editionId) {
        mActiveEditionId = editionId;
        DownloadQueue queue = getDownloadQueue(editionId);
        handleFileDownloadsIfNeeded(queue);
        if (!queue.isStopped() && NetworkHelper.isNetworkAvailable()) {
            mDownloadMap.remove(editionId);
        }
    }

    private void handleFileDownloadsIfNeeded(DownloadQueue queue) {
        if (queue != null && !queue.isEmpty()) {
            handleFileDownloads(queue);
        }
    }

    private void handleFileDownloads(DownloadQueue queue) {
        // The size is captured before the loop, which counts the callables that have left the
        // queue, so each one is tried once per pass and the retries of a failed head (it stays at
        // the head) do not use up the pass.
        int downloadAmount = queue.size();
        // Marks the queue active, so isDownloadRunning and addDownloadToQueue treat this edition
        // as busy during the pass.
        queue.activate();
        // Example with three callables: a success leaves two, so i becomes 1. A failure leaves two
        // again, so i stays 1 and the same head is retried. The loop ends at i = 3, or earlier if
        // the queue is stopped, empty or offline.
        for (int i = 0; i < downloadAmount && !queue.isEmpty() && !queue.isStopped() &&
                NetworkHelper.isNetworkAvailable(); i = downloadAmount - queue.size()) {
            tryHandleFileDownload(queue);
        }
    }

    /**
     * The head is removed only after it succeeds or is found on disk. On failure it stays first,
     * and each failure, retries included, sends a failed message.
     */
    private void tryHandleFileDownload(DownloadQueue queue) {
        DownloadCallable downloadCallable = queue.getFirst();
        try {
            startFileDownloadIfNotOnDisk(downloadCallable);
            removeFirstIfQueueNotEmpty(queue);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleFileDownload ::", e);
            handleDownloadRetryCounter(queue);
            invokeDownloadFailed(downloadCallable);
        }
    }

    /**
     * A file already on disk is removed from the queue without a finished message, a thumbnail or
     * the edition-finished check.
     */
    private void startFileDownloadIfNotOnDisk(DownloadCallable downloadCallable)
            throws Exception {
        if (!downloadCallable.hasResourceOnDisk()) {
            startFileDownload(downloadCallable);
        }
    }

    /**
     * The finish check runs while the finished head is still in the queue, which is why
     * checkIfEditionDownloadFinished looks for a size of one.
     */
    private void startFileDownload(DownloadCallable downloadCallable) throws Exception {
        downloadCallable.call();
        handleDownloadFinished(downloadCallable);
        logFlurryDownloadStartedIfNeeded(downloadCallable);
        checkIfEditionDownloadFinished(downloadCallable.getEditionId());
    }
    
    /**
     * Logs the start event only for page downloads, and only when the edition's pages folder holds
     * exactly two entries at this point.
     */
    private void logFlurryDownloadStartedIfNeeded(DownloadCallable callable) throws EditionNotFoundException, PageNotFoundException {
        if (isPageDownload(callable)) {
            long editionId = callable.getEditionId();
            String[] pages = FileHelper.getAllFiles(FileHelper.getPagesFolderPath(editionId));
            if (pages != null && pages.length == 2) {
                logFlurryDownloadStarted(editionId);
            }
        }    	
    }

	private void logFlurryDownloadStarted(long editionId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("editionId", String.valueOf(editionId));
		FlurryHelper.logEvent("edition_download",
                params);
	}
	
	/**
	 * Example: the last queued callable succeeds and has not been removed yet, so size is 1 and
	 * EDITION_DOWNLOAD_FINISHED is sent with the edition id, unless the queue was stopped.
	 */
	private void checkIfEditionDownloadFinished(long editionId) {
        DownloadQueue queue = getDownloadQueue(editionId);
        if (queue.size() == 1 && !queue.isStopped()) {
            invokeEditionDownloadFinished(editionId);
            logFlurryDownloadFinished(editionId);
        }
	}

    private void invokeEditionDownloadFinished(long editionId) {
		Message msg = mHandler.obtainMessage(EDITION_DOWNLOAD_FINISHED, editionId);
        mHandler.sendMessage(msg);
	}

	private void logFlurryDownloadFinished(long editionId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("editionId", String.valueOf(editionId));
		FlurryHelper.logEvent("edition_download_complete",
                params);
	}

	/**
	 * Runs after call returns. It notifies the client, then makes a thumbnail for an uncancelled
	 * page, and deletes the whole edition folder when the callable was cancelled during the
	 * download.
	 */
	private void handleDownloadFinished(DownloadCallable callable) {
        invokeDownloadFinished(callable);
        handlePageThumbnailCreationIfNeeded(callable);
        deleteEditionIfDownloadCancelled(callable);
    }

    private void invokeDownloadFinished(DownloadCallable callable) {
        if (isPageDownload(callable)) {
            invokePageDownloadFinished(callable);
        } else if (isWidgetDownload(callable)) {
            invokeWidgetDownloadFinished(callable);
        }
    }

    private boolean isPageDownload(DownloadCallable callable) {
        return callable instanceof PageDownloadCallable;
    }

    private boolean isWidgetDownload(DownloadCallable callable) {
        return callable instanceof WidgetDownloadCallable;
    }

    private void invokePageDownloadFinished(DownloadCallable callable) {
        Message msg = mHandler.obtainMessage(PAGE_DOWNLOAD_FINISHED, callable);
        mHandler.sendMessage(msg);
    }

    private void invokeWidgetDownloadFinished(DownloadCallable callable) {
        Message msg = mHandler.obtainMessage(WIDGET_DOWNLOAD_FINISHED, callable);
        mHandler.sendMessage(msg);
    }

	/**
	 * Errors while deleting are only logged, so they do not count as a failure of the callable.
	 */
	private void tryDeleteEdition(DownloadCallable callable) {
		try {
			FileHelper.deleteFile(FileHelper.getPathToEdition(callable.getEditionId()));
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryDeleteEdition ::", e);
		}
	}
	
    private void handlePageThumbnailCreationIfNeeded(DownloadCallable callable) {
        if (isPageDownload(callable) && !callable.isCancelled()) {
            handlePageThumbnailCreation((PageDownloadCallable) callable);
        }
    }

    /**
     * Prefers the server-sized thumbnail. If that download throws, a thumbnail is built locally,
     * and PAGE_THUMBNAIL_CREATED is then sent from its save callback instead.
     */
    private void handlePageThumbnailCreation(PageDownloadCallable callable) {
        try {
            tryDownloadPageThumbnail(callable);
            invokePageThumbnailCreated(callable);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: handlePageThumbnailCreation ::" + e, e);
            tryCreateAndSaveThumbnail(callable);
        }
    }

    private void deleteEditionIfDownloadCancelled(DownloadCallable callable) {
        if (callable.isCancelled()) {
            tryDeleteEdition(callable);
        }
    }

    private void tryDownloadPageThumbnail(PageDownloadCallable callable) throws Exception {
        Page page = callable.getPage();
        String pageThumbnailUrl = ImageUtils.getSizedImageUrlByWidth(page.mImageUrl,
                PAGE_THUMBNAIL_WIDTH);
        new PageThumbnailDownloadCallable(page, pageThumbnailUrl).call();
    }

    private void invokePageThumbnailCreated(DownloadCallable downloadCallable) {
        Message msg = mHandler.obtainMessage(PAGE_THUMBNAIL_CREATED, downloadCallable);
        mHandler.sendMessage(msg);
    }

    private void tryCreateAndSaveThumbnail(DownloadCallable callable) {
        try {
            createAndSavePageThumbnail(callable);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryCreateAndSaveThumbnail ::" + e, e);
        }
    }

    /**
     * FileHelper gets a Page built from just the file id and edition id. The message is sent from
     * the save callback, so it may arrive after this method returns.
     */
    private void createAndSavePageThumbnail(final DownloadCallable callable) throws
            EditionNotFoundException, PageNotFoundException {
        Page page = new Page(callable.getFileId(), callable.getEditionId());
        FileHelper.createAndSavePageThumbnailAsnyc(page, new OnBitmapSavedListener() {
            @Override
            public void onBitmapSaved() {
                invokePageThumbnailCreated(callable);
            }
        });
    }

    /**
     * The check leaves an already emptied queue alone, for example one cleared by
     * cancelEditionDownload while its head was downloading.
     */
    private void removeFirstIfQueueNotEmpty(DownloadQueue queue) {
        if (!queue.isEmpty()) {
            queue.removeFirst();
        }
    }
    
    /**
     * Decided by the edition just handled: if its queue was stopped or the network is gone, no
     * other edition is started.
     */
    private void handleExecuteRemainingQueues(long editionId) {
        if (!isDownloadStopped(editionId) && NetworkHelper.isNetworkAvailable()) {
            executeRemainingQueues();
        }
    }

    /**
     * Walks every mapped edition in map order, making each non-empty one active in turn and
     * draining it under the Wi-Fi rule.
     */
    private void executeRemainingQueues() {
        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {
            long editionId = entry.getKey();
            DownloadQueue pagesQueue = entry.getValue();
            executeRemainingCallablesIfPossible(editionId, pagesQueue);
        }
    }

    private boolean isDownloadStopped(long editionId) {
        return getDownloadQueue(editionId).isStopped();
    }

    private void executeRemainingCallablesIfPossible(long editionId, DownloadQueue queue) {
        if (queue != null && !queue.isEmpty()) {
            mActiveEditionId = editionId;
            handleFileDownloadsIfAllowed(editionId);
        }
    }

    /**
     * Example with the counter at 0: a head fails four times. The first three failures raise the
     * counter to 3, and the fourth finds 3, drops the head and resets the counter to 0.
     */
    private void handleDownloadRetryCounter(DownloadQueue queue) {
        if (mDownloadRetryCounter < 3) {
            mDownloadRetryCounter++;
        } else {
            removeFirstIfQueueNotEmpty(queue);
            mDownloadRetryCounter = 0;
        }
    }

    private void invokeDownloadFailed(DownloadCallable callable) {
        if (callable instanceof PageDownloadCallable) {
            invokePageDownloadFailed(callable);
        } else if (isWidgetDownload(callable)) {
            invokeWidgetDownloadFailed(callable);
        }
    }

    private void invokePageDownloadFailed(DownloadCallable callable) {
        Message msg = mHandler.obtainMessage(PAGE_DOWNLOAD_FAILED, callable);
        mHandler.sendMessage(msg);
    }

    private void invokeWidgetDownloadFailed(DownloadCallable callable) {
        Message msg = mHandler.obtainMessage(WIDGET_DOWNLOAD_FAILED, callable);
        mHandler.sendMessage(msg);
    }

    /**
     * Downloads one page on the caller's thread, outside any queue. The thumbnail is always built
     * locally, and any exception, including one from the thumbnail step, becomes
     * PAGE_DOWNLOAD_FAILED.
     */
    public void downloadSeparatePage(Page page) {
    	PageDownloadCallable pageCallable = new PageDownloadCallable(page);
    	try {
			pageCallable.call();
			createAndSavePageThumbnail(pageCallable);
			invokePageDownloadFinished(pageCallable);
		} catch (Exception e) {
			invokePageDownloadFailed(pageCallable);
		}
	}
    
    /**
     * Same as downloadSeparatePage for one widget, without a thumbnail.
     */
    public void downloadSeparateWidget(Widget widget) {
    	WidgetDownloadCallable widgetCallable = new WidgetDownloadCallable(widget);
    	try {
    		widgetCallable.call();
			invokeWidgetDownloadFinished(widgetCallable);
		} catch (Exception e) {
			invokeWidgetDownloadFailed(widgetCallable);
		}
	}

    /**
     * Works only on the active edition's queue; an id not in it, or the id of the current head,
     * leaves the order unchanged.
     */
    public void setPageCallableToHighPriority(long pageId) {
        setCallableToHighPriority(pageId, getDownloadQueue(mActiveEditionId));
    }

    /**
     * Example: queue A, B, C, D with C requested. Removing C and A leaves B, D; adding C and then
     * A at the front gives A, C, B, D. Returning right after the change keeps the loop from going
     * on over the altered queue.
     */
    private void setCallableToHighPriority(long downloadId, DownloadQueue queue) {
        if (queue != null) {
            for (DownloadCallable callable : queue) {
                // Only with more than one callable and not for the head, because the head is the
                // one being downloaded and must stay first.
                if (callable.getFileId() == downloadId && queue.size() > 1 && callable != queue.getFirst()) {
                    // keep the running first callable at the head, move the requested one right behind it
                    DownloadCallable first = queue.getFirst();
                    queue.remove(callable);
                    queue.remove(first);
                    queue.addFirst(callable);
                    queue.addFirst(first);
                    return;
                }
            }
        }
    }

    /**
     * Cancels only the head, the callable being downloaded, then drops the remaining callables,
     * the map entry and the edition folder. An edition with no queued callables is left untouched,
     * files included.
     */
    public void cancelEditionDownload(long editionId) {
        cancelEditionDownloadAndRemoveQueue(editionId);
    }

    private void cancelEditionDownloadAndRemoveQueue(long editionId) {
        DownloadQueue queue = getDownloadQueue(editionId);
        if (queue != null && !queue.isEmpty()) {
            cancelDownload(queue);
            queue.clear();
            mDownloadMap.remove(editionId);
            FileHelper.deleteFile(FileHelper.getPathToEdition(editionId));
        }
    }

    private void cancelDownload(DownloadQueue queue) {
        DownloadCallable callable = queue.getFirst();
        if (callable != null) {
            callable.cancel();
        }
    }

    /**
     * Acts only while the updater runs. Both ETags are removed so the next requests for these URLs
     * start without a stored tag.
     */
    public void cancelEditionUpdaterIfRunning() {
        if (mEditionUpdater.isRunning()) {
            mEditionUpdater.cancel();
            ETagCache.removeETag(mEditionUpdater.getEditionsJsonUrl());
            ETagCache.removeETag(mEditionRequestUrl);
        }
    }

    /**
     * Unknown editions count as not queued, because of the empty placeholder queue.
     */
    public boolean isDownloadInQueue(long editionId) {
        return !getDownloadQueue(editionId).isEmpty();
    }

    /**
     * True as soon as any entry exists, even one whose queue is already empty, unlike
     * getDownloadingEditionIds.
     */
    public boolean areEditionDownloadsInProgress() {
        return !mDownloadMap.isEmpty();
    }

    /**
     * Changes which queue setPageCallableToHighPriority and handleInternetReconnection act on;
     * nothing is started.
     */
    public void setActiveEditionId(long editionId) {
        mActiveEditionId = editionId;
    }

    /**
     * Takes the first entry in ConcurrentHashMap iteration order, which is not defined, and drains
     * it directly, without the Wi-Fi-only check of handleFileDownloadsIfAllowed.
     */
    public void handleDownloadOfFirstInitializedEdition() {
        Iterator<Map.Entry<Long, DownloadQueue>> iterator = mDownloadMap.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<Long, DownloadQueue> entry = iterator.next();
            handleFileDownloadsForEdition(entry.getKey());
        }
    }

    /**
     * Rebuilds queues from disk only when none are mapped, then drains the active edition without
     * the Wi-Fi check; the queues of other editions wait for a later call.
     */
    public void handleInternetReconnection() {
        if (mDownloadMap.isEmpty()) {
            initRemainingEditionDownloads();
        }
        handleActiveFileDownloads();
    }

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        mEditionUpdater.setPersistingEnabled(isPersistingEnabled);
    }

    /**
     * Lists only editions with callables left; entries with empty queues are skipped.
     */
    public List<Long> getDownloadingEditionIds() {
        ArrayList<Long> editionIds = new ArrayList<Long>();
        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                editionIds.add(entry.getKey());
            }
        }
        return editionIds;
    }

    public boolean isEditionUpdaterRunning() {
        return mEditionUpdater.isRunning();
    }

    // *** BINDER ***
    public class DownloadServiceBinder extends Binder {
        /**
         * Hands the bound client this running instance, so the client calls the public methods
         * directly instead of through intents.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
