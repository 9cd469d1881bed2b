/*
 * Static helpers that build and immediately show Android alert dialogs from string resource ids,
 * with one, two or three buttons. All buttons of a dialog report to the same listener, which tells
 * them apart by its which argument. The single-button variants cannot be dismissed by back or
 * outside taps, so OK is the only way out. The others stay cancelable unless a flag says
 * otherwise.
 */
package com.zaltafen.pmx_client.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zaltafen.pmx_client.R;

public class DialogHelper {

    /**
     * Passes a null listener, so OK simply closes the dialog.
     */
    public static void showSingleAlertDialog(Context context, int textIdTitle, int textIdMessage) {
        showSingleAlertDialog(context, textIdTitle, textIdMessage, null);
    }

    public static void showSingleAlertDialog(Context context, int textIdTitle, int textIdMessage, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(textIdTitle);
        alertBuilder.setMessage(textIdMessage);
        alertBuilder.setPositiveButton(R.string.ok, listener);
        alertBuilder.setCancelable(false);
        alertBuilder.show();
    }

    /**
     * Same as the resource-id variant, but takes the message as ready text for content built at
     * run time.
     */
    public static void showSingleAlertDialog(Context context, int textIdTitle, final String message, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(textIdTitle);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.ok, listener);
        alertBuilder.setCancelable(false);
        alertBuilder.show();
    }

    /**
     * Keeps the builder's default, so the dialog can be cancelled without either button, and the
     * click listener is then not called.
     */
    public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeg, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(textIdTitle);
        alertBuilder.setMessage(textIdMessage);
        alertBuilder.setPositiveButton(textIdPos, listener);
        alertBuilder.setNegativeButton(textIdNeg, listener);
        alertBuilder.show();
    }

    /**
     * cancelable false forces the user to pick one of the two buttons.
     */
    public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeg, boolean cancelable, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(textIdTitle);
        alertBuilder.setMessage(textIdMessage);
        alertBuilder.setPositiveButton(textIdPos, listener);
        alertBuilder.setNegativeButton(textIdNeg, listener);
        alertBuilder.setCancelable(cancelable);
        alertBuilder.show();
    }

    public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeutral, int textIdNeg, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(textIdTitle);
        alertBuilder.setMessage(textIdMessage);
        alertBuilder.setPositiveButton(textIdPos, listener);
        alertBuilder.setNeutralButton(textIdNeutral, listener);
        alertBuilder.setNegativeButton(textIdNeg, listener);
        alertBuilder.show();
    }

    /**
     * Fixed OK and cancel labels; both buttons share the listener.
     */
    public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(textIdTitle);
        alertBuilder.setMessage(textIdMessage);
        alertBuilder.setPositiveButton(R.string.ok, listener);
        alertBuilder.setNegativeButton(R.string.cancel, listener);
        alertBuilder.show();
    }
}
