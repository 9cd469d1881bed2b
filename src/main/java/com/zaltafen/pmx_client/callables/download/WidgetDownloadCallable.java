/*
 * Downloads the file of one widget, taking its URL, ids and on-disk check from the wrapped Widget.
 * The target path is changed for widgets that are not file widgets, so their download lands in a
 * zip file. A plain DownloadHelper writes it.
 */
package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class WidgetDownloadCallable extends DownloadCallable //
    // begin class WidgetDownloadCallable
    {

  private Widget mWidget;

  // ======================================  Constructor  ====================================== //
  public WidgetDownloadCallable(Widget widget) {
    this.mWidget = widget;
  }

  // ==================================  Download helpers  ===================================== //
  @Override
  public long getEditionId() throws EditionNotFoundException, PageNotFoundException {
    return mWidget.getEditionId();
  }

  @Override
  public long getFileId() {
    return mWidget.mId;
  }

  @Override
  protected String getPathToFile() throws EditionNotFoundException, PageNotFoundException {
    String path = FileHelper.getPathToWidget(mWidget);

    // For a non-file widget the last character of the path is dropped and ".zip" added; for
    // example a path "a/b/" becomes "a/b.zip". An empty path would make substring throw.
    if (!mWidget.isFileWidget()) {
      path = path.substring(0, path.length() - 1);
      path += ".zip";
    }

    return path;
  }

  @Override
  public String getDownloadUrl() {
    return mWidget.getDownloadUrl();
  }

  @Override
  public boolean hasResourceOnDisk() {
    return mWidget.hasResourceOnDisk();
  }

  @Override
  protected DownloadHelper getDownloadHelper() {
    // Called from the base constructor before mWidget is assigned; it reads no fields.
    return new DownloadHelper();
  }

  // =====================================  Getters  =========================================== //
  public Widget getWidget() {
    return mWidget;
  }

} // end class WidgetDownloadCallable
