/*
 * Downloads one page of an edition. The URL, target path, ids and on-disk check all come from the
 * wrapped Page, and the file is written through an EncryptedDownloadHelper.
 */
package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.download.EncryptedDownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class PageDownloadCallable extends DownloadCallable //
    // begin class PageDownloadCallable
    {

  public static final String LOG_TAG = PageDownloadCallable.class.getSimpleName();

  /**
   * Protected so the thumbnail subclass can build its own path from the same page.
   */
  protected Page mPage;

  // ====================================  Constructor  ======================================== //
  public PageDownloadCallable(Page page) {
    this.mPage = page;
  }

  // ===================================  Download helpers  ==================================== //
  @Override
  public long getEditionId() throws EditionNotFoundException {
    return mPage.getEditionId();
  }

  @Override
  public long getFileId() {
    // The page's own id serves as the file id.
    return mPage.mId;
  }

  @Override
  protected String getPathToFile() throws EditionNotFoundException {
    return FileHelper.getPathToPage(mPage);
  }

  @Override
  public String getDownloadUrl() {
    return mPage.getDownloadUrl();
  }

  @Override
  public boolean hasResourceOnDisk() {
    return mPage.hasResourceOnDisk();
  }

  @Override
  protected DownloadHelper getDownloadHelper() {
    // Called from the base constructor before mPage is assigned, so it must not touch mPage.
    return new EncryptedDownloadHelper();
  }

  // ======================================  Getters  ========================================== //
  public Page getPage() {
    return mPage;
  }

} // end class PageDownloadCallable
