package com.zaltafen.pmx_client.interfaces;

/**
 * Implemented by the activities that can show a blocking progress dialog.
 */
public interface ProgressDialogInterface {

    public void showProgressDialog();

    /**
     * Counterpart of showProgressDialog; hides the dialog it showed.
     */
    public void dismissProgressDialog();
}
