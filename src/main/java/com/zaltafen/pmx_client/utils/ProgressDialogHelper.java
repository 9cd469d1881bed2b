/*
 * Manages one shared ProgressDialog: show creates and displays a new "please wait" dialog only
 * when none is visible, and dismiss closes the last one created. Exceptions in showing or
 * dismissing are logged and swallowed, so callers never receive them.
 */
package com.zaltafen.pmx_client.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.R;

public class ProgressDialogHelper {

    private static final String LOG_TAG = ProgressDialogHelper.class.getSimpleName();
    /**
     * Keeps the last dialog even after dismissal, and isShowing reads its current state.
     */
    private static ProgressDialog mDialog;

    public static void show(Context context, boolean cancelable) {
        tryShow(context, cancelable);
    }

    private static void tryShow(Context context, boolean cancelable) {
        try {
            // While a dialog is showing, another show call does nothing, so a different context or
            // cancelable flag is ignored.
            if (mDialog == null || !mDialog.isShowing()) {
                mDialog = new ProgressDialog(context);
                mDialog.setMessage(context.getString(R.string.please_wait));
                mDialog.setCancelable(cancelable);
                mDialog.show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryShow ::", e);
        }
    }

    public static void dismiss() {
        try {
            tryDismiss();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: dismiss ::", e);
        }
    }

    private static void tryDismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public static boolean isShowing() {
        return mDialog == null ? false : mDialog.isShowing();
    }
}
