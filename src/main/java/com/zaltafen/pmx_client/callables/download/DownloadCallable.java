/*
 * Runs one file download as a task. call marks it running, asks the subclass for the URL and the
 * target path, and hands both to a download helper. It then marks the task finished unless it was
 * cancelled meanwhile. The helper comes from the subclass through getDownloadHelper and can be
 * replaced with setDownloadHelper before call. cancel may come from another thread: it sets the
 * status and tells the current helper to stop, and isCancelled reports that status.
 */
package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.enums.Status;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;

import java.util.concurrent.Callable;

public abstract class DownloadCallable implements Callable<Void> //
    // begin class DownloadCallable
    {

  public static final String LOG_TAG = DownloadCallable.class.getSimpleName();

  public static final String SUFFIX_DOWNLOAD_IN_PROGESS = "_dip";

  private DownloadHelper mDownloadHelper;

  /**
   * Volatile so that isCancelled on another thread sees the latest status.
   */
  private volatile Status mStatus;

  // =======================================  Constructor  ===================================== //
  public DownloadCallable() {
    // Runs during the base constructor, before any subclass constructor body, so overrides of
    // getDownloadHelper must not read subclass fields.
    this.mDownloadHelper = getDownloadHelper();
  }

  // ======================================  Download  ========================================= //
  @Override
  public Void call() throws Exception {
    mStatus = Status.RUNNING;

    downloadFile();
    // Not reached when downloadFile throws; the exception leaves call and the status is not set to
    // FINISHED.
    handleStatusFinished();

    return null;
  }

  private void downloadFile() throws Exception {
    String downloadUrl = getDownloadUrl();
    String filePath = getPathToFile();

    mDownloadHelper.downloadAndWriteFileOnDisk(downloadUrl, filePath);
  }

  // =======================================  Helpers  ========================================= //
  private synchronized void handleStatusFinished() {
    // Synchronized with cancel, so a cancel arriving during the download is not overwritten by
    // FINISHED.
    if (mStatus != Status.CANCELED) {
      mStatus = Status.FINISHED;
    }
  }

  // =====================================  Setter  ============================================ //
  public void setDownloadHelper(DownloadHelper downloadHelper) {
    this.mDownloadHelper = downloadHelper;
  }

  // ==================================  Cancellation ========================================== //
  public synchronized void cancel() {
    mStatus = Status.CANCELED;

    // The helper can be null if getDownloadHelper or setDownloadHelper supplied null.
    if (mDownloadHelper != null) {
      mDownloadHelper.cancel();
    }
  }

  // ===================================  Getters  ============================================= //
  protected abstract String getPathToFile() throws EditionNotFoundException, PageNotFoundException;

  protected abstract DownloadHelper getDownloadHelper();

  public abstract String getDownloadUrl();

  public abstract long getFileId();

  public abstract long getEditionId() throws EditionNotFoundException //
      , PageNotFoundException;

  public abstract boolean hasResourceOnDisk();

  public boolean isCancelled() {
    return mStatus == Status.CANCELED;
  }

} // end class DownloadCallable
