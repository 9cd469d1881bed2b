/*
 * Downloads a page's thumbnail rather than the page itself. It keeps the page's ids and on-disk
 * check, takes the URL from its constructor, writes to the thumbnail path and uses a plain,
 * unencrypted DownloadHelper.
 */
package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class PageThumbnailDownloadCallable extends PageDownloadCallable //
    // begin PageThumbnailDownloadCallable
    {

  private String mDownloadUrl;

  public PageThumbnailDownloadCallable(Page page, String downloadUrl) {
    super(page);
    this.mDownloadUrl = downloadUrl;
  }

  // ================================  Download helpers  ====================================== //
  @Override
  protected String getPathToFile() throws EditionNotFoundException {
    return FileHelper.getPathToPageThumbnail(mPage);
  }

  @Override
  public String getDownloadUrl() {
    return mDownloadUrl;
  }

  @Override
  protected DownloadHelper getDownloadHelper() {
    // Called from the base constructor before mDownloadUrl is assigned; it reads no fields.
    return new DownloadHelper();
  }

} // end PageThumbnailDownloadCallable
